package com.zalretra.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Basic API to load a bitmap asset without scaling.
 * Due to the way older Android APIs resize Bitmaps when loaded, an interface
 * is defined to selectively load bitmaps without scaling based on the API
 * level, keeping Cupcake-level backwards compatibility.
 * 
 * Implementations of UnscaledBitmapLoader include a custom loader for
 * Cupcake and one for Donut+.
 * 
 */
public interface UnscaledBitmapLoader {

	/**
	 * Load the bitmap specified by the asset.
	 * 
	 * @param context A valid Context.
	 * @param assetName The name of the asset to be loaded.
	 * @param config The bitmap config requested for the asset.
	 * @return An instance of Bitmap decoded from the asset.
	 * @throws IOException
	 */
	Bitmap loadBitmap(Context context, String assetName, Bitmap.Config config) throws IOException;
}
