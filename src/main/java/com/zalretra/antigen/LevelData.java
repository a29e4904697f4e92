/*
 * Holds a level's script and releases it, then clears the reference so that calling release again
 * does nothing.
 */
package com.zalretra.antigen;

import android.util.Log;

public class LevelData {
	
	private static final String TAG = "LevelData";

	public LevelScript levelScript;
	
	public void release() {
		Log.d(TAG, "Releasing Level Data");
		
		if (levelScript != null)
			levelScript.release();
		levelScript = null;
	}
}
