/*
 * Shows one preference tab, chosen by the Tab intent extra, and keeps the titles and side effects
 * of that tab in step with stored settings. Clicking a key-binding or movement-system entry opens
 * a managed dialog. That dialog's Handler writes or reads shared preferences and then refreshes
 * the affected titles. A listener registered in onCreate and removed in onDestroy starts or
 * releases music and updates its volume as preferences change. The six key-binding keys form one
 * set, used for click dispatch, for title refresh and for clearing duplicate bindings.
 */
package com.zalretra.antigen;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalretra.antigen.input.KeyBindings;

import java.util.HashSet;

public class GameSettingsTabActivity extends PreferenceActivity {
	/**
	 * Values for the Tab extra; any other value, or none, loads no preference XML.
	 */
	public static final String INTENT_EXTRA_KEY_TAB = "Tab";
	public static final String INTENT_EXTRA_TAB_CONTROLS = "Controls";
	public static final String INTENT_EXTRA_TAB_GENERAL = "General";
	public static final String INTENT_EXTRA_TAB_GRAPHICS = "Graphics";
	public static final String INTENT_EXTRA_TAB_SOUND = "Sound";

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_BIND_KEY = 0;
	private static final int DIALOG_CHOOSE_MOVEMENT_SYSTEM = 1;

	/**
	 * Key of the binding preference last clicked. It is set before DIALOG_BIND_KEY is shown and
	 * read when the dialog reports a key, so the reused dialog writes to the most recently clicked
	 * control.
	 */
	private String keyBinding;

	@SuppressWarnings("unused")
	private static final String TAG = "GameSettingsTabActivity";

	/**
	 * Stays null until getKeyBindPrefs first fills it.
	 */
	private HashSet<String> bindPrefs;

	private SharedPreferences.OnSharedPreferenceChangeListener callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each tab value loads its own XML; only the Controls tab has binding titles to fill in.
		String key = getIntent().getStringExtra(INTENT_EXTRA_KEY_TAB);
		if (INTENT_EXTRA_TAB_CONTROLS.equals(key)) {
			addPreferencesFromResource(R.xml.preferences_controls);
			refreshKeybindings();
		}
		else if (INTENT_EXTRA_TAB_GENERAL.equals(key)) {
			addPreferencesFromResource(R.xml.preferences_general);
		}
		else if (INTENT_EXTRA_TAB_GRAPHICS.equals(key)) {
			addPreferencesFromResource(R.xml.preferences_graphics);
		}
		else if (INTENT_EXTRA_TAB_SOUND.equals(key)) {
			addPreferencesFromResource(R.xml.preferences_sound);
		}

		// Runs after the XML is loaded, so the entry to drop is already on the screen.
		removeVersionSpecificControls();

		callback = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Runs on every preference change, not only music ones, and reapplies the music
				// flag, which counts as on when unset.
				if (sharedPreferences.getBoolean(getString(R.string.key_pref_music), true)) {
					MusicManager.start(GameSettingsTabActivity.this, -1);
				} else {
					MusicManager.release();
				}
				
				// The volume is reread only when the volume key itself changed.
				if (key.equals(getString(R.string.key_pref_music_volume))) {
					MusicManager.updateVolumeFromPrefs(GameSettingsTabActivity.this);
				}
			}
		};
		
		// Fills the movement-system title from the stored value; it does nothing on tabs without
		// that entry.
		refreshMovementSystemLabel();
		// Stays registered until onDestroy unregisters it.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(callback);
	}

	/**
	 * Remove those preference items that are not compatible with the current Android version
	 */
	private void removeVersionSpecificControls() {
		// Build.VERSION.SDK is a string, so it is parsed before comparing. Below API level 5, the
		// key_pref_use_zeemote entry is dropped if present.
		if (new Integer(Build.VERSION.SDK) < 5) {
			Preference pref = getPreferenceScreen().findPreference(getString(R.string.key_pref_use_zeemote));
			if (pref != null) {
				getPreferenceScreen().removePreference(pref);
			}
		}
	}

	private HashSet<String> getKeyBindPrefs() {
		// The set is filled once and then reused by click handling, title refresh and the
		// rebinding loop.
		if (bindPrefs == null) {
			bindPrefs = new HashSet<String>();
			bindPrefs.add(getString(R.string.key_pref_bind_moveup));
			bindPrefs.add(getString(R.string.key_pref_bind_movedown));
			bindPrefs.add(getString(R.string.key_pref_bind_moveright));
			bindPrefs.add(getString(R.string.key_pref_bind_moveleft));
			bindPrefs.add(getString(R.string.key_pref_bind_rotatecw));
			bindPrefs.add(getString(R.string.key_pref_bind_rotateccw));
		}
		return bindPrefs;
	}

	private void refreshKeybindings() {
		// A new KeyBindings is created on each refresh and supplies the six key codes shown in the
		// titles.
		KeyBindings bindings = new KeyBindings(this);

		// HashSet order is unspecified, but each key sets only its own title. Keys with no entry
		// on the current screen are skipped.
		for (String key : getKeyBindPrefs()) {
			Preference pref = getPreferenceScreen().findPreference(key);
			if (pref != null) {
				if (pref.getKey().equals(getString(R.string.key_pref_bind_moveup))) {
					// Example: with the move-up code stored as -1, the title is the key_moveup
					// string, then " = ", then an empty label.
					pref.setTitle(getString(R.string.key_moveup) + " = " + getLabel(bindings.moveUpKey));
				}
				else if (pref.getKey().equals(getString(R.string.key_pref_bind_movedown))) {
					pref.setTitle(getString(R.string.key_movedown) + " = " + getLabel(bindings.moveDownKey));
				}
				else if (pref.getKey().equals(getString(R.string.key_pref_bind_moveright))) {
					pref.setTitle(getString(R.string.key_moveright) + " = " + getLabel(bindings.moveRightKey));
				}
				else if (pref.getKey().equals(getString(R.string.key_pref_bind_moveleft))) {
					pref.setTitle(getString(R.string.key_moveleft) + " = " + getLabel(bindings.moveLeftKey));
				}
				else if (pref.getKey().equals(getString(R.string.key_pref_bind_rotatecw))) {
					pref.setTitle(getString(R.string.key_rotatecw) + " = " + getLabel(bindings.rotateCwKey));
				}
				else if (pref.getKey().equals(getString(R.string.key_pref_bind_rotateccw))) {
					pref.setTitle(getString(R.string.key_rotateccw) + " = " + getLabel(bindings.rotateCcwKey));
				}
			}
		}
		
	}
	
	private void refreshMovementSystemLabel() {
		Preference pref = getPreferenceScreen().findPreference(getString(R.string.key_pref_movement_system));
		if (pref != null) {
			// Stays empty for a stored value that matches none of the four systems, so the title
			// ends in " = ".
			String systemName = "";
			// Falls back to GameConstants.PREF_DEFAULT_MOVE_SYSTEM when nothing is stored.
			int system = getPreferenceManager().getSharedPreferences().getInt(getString(R.string.key_pref_movement_system), GameConstants.PREF_DEFAULT_MOVE_SYSTEM);
			if (system == GameConstants.PREF_MOVE_VIRTUAL_JOYSTICK) {
				systemName = getString(R.string.movement_system_virtual_joystick);
			} else if (system == GameConstants.PREF_MOVE_ANYWHERE_JOYSTICK) {
				systemName = getString(R.string.movement_system_anywhere_joystick);
			} else if (system == GameConstants.PREF_MOVE_TILT) {
				systemName = getString(R.string.movement_system_tilt);
			} else if (system == GameConstants.PREF_MOVE_TRACKBALL) {
				systemName = getString(R.string.movement_system_trackball);
			}
			
			pref.setTitle(getString(R.string.movement_system) + " = " + systemName);
		}
	}

	/**
	 * Maps a key code to a short label. -1, the unbound marker written by the rebinding handler,
	 * gives an empty string. A fixed list of special keys gets names. Every other code uses the
	 * display-label character of KeyEvent.
	 */
	private String getLabel(int keyCode) {
		String s;
		if (keyCode == -1) {
			s = "";
		}
		else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			s = "Camera";
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			s = "Search";
		}
		else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
			s = "Focus";
		}
		else if (keyCode == KeyEvent.KEYCODE_ENVELOPE) {
			s = "Envelope";
		}
		else if (keyCode == KeyEvent.KEYCODE_EXPLORER) {
			s = "Explorer";
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			s = "PlayPause";
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			s = "FF";
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			s = "Next";
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			s = "Previous";
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
			s = "Rwd";
		}
		else if (keyCode == KeyEvent.KEYCODE_MUTE) {
			s = "Mute";
		}
		else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			s = "Enter";
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			s = "DPAD Center";
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			s = "DPAD Down";
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			s = "DPAD Up";
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			s = "DPAD Left";
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			s = "DPAD Right";
		}
		else if (keyCode == KeyEvent.KEYCODE_SPACE) {
			s = "Space";
		}
		else {
			// The ACTION_DOWN event is built only so its display label can be read.
			KeyEvent evt = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			char labelChar = evt.getDisplayLabel();
			s = "" + labelChar;
		}
		return s;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean result = true;
		// Every branch except the clear-saved-data one falls through to the superclass call at the
		// end, whose return value becomes the result.
		if (preference.getKey().equals(getString(R.string.key_pref_movement_system))) {
			showDialog(DIALOG_CHOOSE_MOVEMENT_SYSTEM);
		}
		else if (preference.getKey().equals(getString(R.string.key_pref_clear_saved_data))) {
			// Consumed without default handling.
			return result;
		}
		else if (getKeyBindPrefs().contains(preference.getKey())) {
			// Stored so the dialog's handler knows which control to bind.
			keyBinding = preference.getKey();
			showDialog(DIALOG_BIND_KEY);
		}
		else if (preference.getKey().equals(getString(R.string.key_pref_use_zeemote))) {
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			int system = getPreferenceManager().getSharedPreferences().getInt(getString(R.string.key_pref_movement_system), GameConstants.PREF_DEFAULT_MOVE_SYSTEM);
			// Warns when the checkbox reads checked while the stored movement system is tilt; the
			// click is still passed on afterwards.
			if (cbPref.isChecked() && system == GameConstants.PREF_MOVE_TILT) {
				Toast.makeText(this, R.string.zeemote_tilt_warning, Toast.LENGTH_LONG).show();
			}
		}
		result = super.onPreferenceTreeClick(preferenceScreen, preference);
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android creates each managed dialog once per id and reuses it. The handlers therefore
		// read current fields and preferences rather than values captured at creation.
		Dialog dialog = null;
		if (id == DIALOG_BIND_KEY) {
			BindKeyDialog bd = new BindKeyDialog(this);
			dialog = bd;
			bd.setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle bd = msg.getData();
					String result = bd.getString("Result");
					// Only a Key result changes anything; other results leave preferences
					// untouched.
					if (result.equals("Key")) {
						int keyCode = bd.getInt("BindKey");

						// First, remove the key binding from any other control that has it...only one control per key

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameSettingsTabActivity.this);
				
						// Keeps each key on at most one control. Example: if rotate CW holds
						// KEYCODE_SPACE and Space is then bound to move up, rotate CW becomes -1
						// before move up gets Space. The target control may also be cleared here
						// and is then rewritten below.
						for (String key : getKeyBindPrefs()) {
							if (prefs.getInt(key, -1) == keyCode) {
								// Each commit writes synchronously and fires the change listener
								// registered in onCreate.
								prefs.edit().putInt(key, -1).commit();
							}
						}

						// Now, bind it to the selected control
						prefs.edit().putInt(keyBinding, keyCode).commit();
						
						// Titles are rebuilt from storage, so cleared controls now show an empty
						// label.
						refreshKeybindings();
					}
				}
			});
		}
		else if (id == DIALOG_CHOOSE_MOVEMENT_SYSTEM) {
			MovementSystemDialog md = new MovementSystemDialog(this);
			dialog = md;
			md.setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The message contents are not read; the label and the warning both use the
					// stored movement system.
					refreshMovementSystemLabel();
					// If Zeemote is enabled and they are using TILT mode, show a warning.
					CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(getString(R.string.key_pref_use_zeemote));
					// Null when the entry is not on this screen, for example below API level 5
					// where it is removed.
					if (cbPref != null) {
						int system = getPreferenceManager().getSharedPreferences().getInt(getString(R.string.key_pref_movement_system), GameConstants.PREF_DEFAULT_MOVE_SYSTEM);
						if (cbPref.isChecked() && system == GameConstants.PREF_MOVE_TILT) {
							Toast.makeText(GameSettingsTabActivity.this, R.string.zeemote_tilt_warning, Toast.LENGTH_LONG).show();
						}
					}					
				}
			});
		}
		else {
			// Ids other than the two above go to the superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses are not handled here.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener added in onCreate so music handling no longer reacts after the
		// activity is destroyed.
		if (callback != null) {
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(callback);
		}
		callback = null;
	}
}
