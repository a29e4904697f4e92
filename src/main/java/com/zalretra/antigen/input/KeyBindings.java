/*
 * Loads six key codes from the app's default shared preferences. It first stores a default code
 * for any binding not yet saved, then reads each field and caches all six in an array. The public
 * fields can be changed directly, but updateKeyCodeCache must be called afterwards so that
 * getKeyCodes reflects them.
 */
package com.zalretra.antigen.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.zalretra.antigen.R;

/****************************************************************************************
 * Stores and provides access to the user's current key bindings.
 ****************************************************************************************/
public class KeyBindings
{
	public int moveUpKey;
	public int moveDownKey;
	public int moveRightKey;
	public int moveLeftKey;
	public int rotateCwKey;
	public int rotateCcwKey;
	
	private int[] keyCodes;

	public KeyBindings(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		checkSetDefaults(context, prefs);

		// This is the fallback for getInt. Because checkSetDefaults has just stored each key, it
		// is reached only if a key is still absent.
		final int dflt = -1;

		moveUpKey    = prefs.getInt(context.getString(R.string.key_pref_bind_moveup),    dflt);
		moveDownKey  = prefs.getInt(context.getString(R.string.key_pref_bind_movedown),  dflt);
		moveRightKey = prefs.getInt(context.getString(R.string.key_pref_bind_moveright), dflt);
		moveLeftKey  = prefs.getInt(context.getString(R.string.key_pref_bind_moveleft),  dflt);
		rotateCwKey  = prefs.getInt(context.getString(R.string.key_pref_bind_rotatecw),  dflt);
		rotateCcwKey = prefs.getInt(context.getString(R.string.key_pref_bind_rotateccw), dflt);
		// This must run after all six fields are assigned, because the array is built from their
		// current values.
		updateKeyCodeCache();
	}

	private void checkSetDefaults(Context context, SharedPreferences prefs)
	{
		checkSetDefault(prefs, context.getString(R.string.key_pref_bind_moveup),    KeyEvent.KEYCODE_W);
		checkSetDefault(prefs, context.getString(R.string.key_pref_bind_movedown),  KeyEvent.KEYCODE_S);
		checkSetDefault(prefs, context.getString(R.string.key_pref_bind_moveright), KeyEvent.KEYCODE_D);
		checkSetDefault(prefs, context.getString(R.string.key_pref_bind_moveleft),  KeyEvent.KEYCODE_A);
		checkSetDefault(prefs, context.getString(R.string.key_pref_bind_rotatecw),  KeyEvent.KEYCODE_DPAD_RIGHT);
		checkSetDefault(prefs, context.getString(R.string.key_pref_bind_rotateccw), KeyEvent.KEYCODE_DPAD_LEFT);
	}

	private void checkSetDefault(SharedPreferences prefs, String keyPref, int keyCode)
	{
		// It writes only when the key is absent, so an existing user binding is never overwritten.
		// commit stores synchronously, before the constructor reads the keys back.
		if (!prefs.contains(keyPref))
		{
			prefs.edit().putInt(keyPref, keyCode).commit();
		}
	}

	public void updateKeyCodeCache()
	{
		// The fixed order is up, down, right, left, clockwise, counter-clockwise. The array holds
		// copies of the ints, so later field changes need another call.
		keyCodes = new int[] { moveUpKey, moveDownKey, moveRightKey, moveLeftKey, rotateCwKey, rotateCcwKey };
	}

	public int[] getKeyCodes()
	{
		return keyCodes;
	}
}
