/*
 * Shows every achievement row coloured by whether it has been earned, using the booleans in the
 * achievements preferences. KEYS, LABEL_IDS and ABOUT_IDS are parallel arrays that share one index
 * per row. The continueMusic flag decides whether onPause pauses the music. Back and
 * startLRActivity set it before the activity leaves, and onResume clears it. onResume also applies
 * the music preference and asks MusicManager for song 0, the menu song; without force, music that
 * is already playing is kept.
 */
package com.zalretra.antigen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Lists every achievement with its description. Earned ones are shown in the enabled colour,
 * the rest in the disabled colour.
 */
public class AchievementsActivity extends Activity {
	
	private static final int MENU_SETTINGS = 0;
	
	// Rows in layout order: preference key, label and about views (the layout holds their texts).
	private static final String[] KEYS = {
		GameConstants.PREF_ACHIEVEMENT_DIZZY,
		GameConstants.PREF_ACHIEVEMENT_SUPER_POWER,
		GameConstants.PREF_ACHIEVEMENT_HIGH_GRAVITY,
		GameConstants.PREF_ACHIEVEMENT_100K_POINTS,
		GameConstants.PREF_ACHIEVEMENT_1M_POINTS,
		GameConstants.PREF_ACHIEVEMENT_10M_POINTS,
		GameConstants.PREF_ACHIEVEMENT_100M_POINTS,
		GameConstants.PREF_ACHIEVEMENT_50_ANTIGENS,
		GameConstants.PREF_ACHIEVEMENT_100_ANTIGENS,
		GameConstants.PREF_ACHIEVEMENT_500_ANTIGENS,
		GameConstants.PREF_ACHIEVEMENT_1K_ANTIGENS,
		GameConstants.PREF_ACHIEVEMENT_PERFECT_LEVEL_1
	};
	/**
	 * Must match KEYS in length and order, as must ABOUT_IDS; onCreate indexes all three with one
	 * i, so a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] LABEL_IDS = {
		R.id.achievement_dizzy_label, R.id.achievement_super_power_label, R.id.achievement_high_gravity_label,
		R.id.achievement_100k_label, R.id.achievement_1m_label, R.id.achievement_10m_label,
		R.id.achievement_100m_label, R.id.achievement_a50_label, R.id.achievement_a100_label,
		R.id.achievement_a500_label, R.id.achievement_a1k_label, R.id.achievement_perfect1_label
	};
	private static final int[] ABOUT_IDS = {
		R.id.achievement_dizzy_about, R.id.achievement_super_power_about, R.id.achievement_high_gravity_about,
		R.id.achievement_100k_about, R.id.achievement_1m_about, R.id.achievement_10m_about,
		R.id.achievement_100m_about, R.id.achievement_a50_about, R.id.achievement_a100_about,
		R.id.achievement_a500_about, R.id.achievement_a1k_about, R.id.achievement_perfect1_about
	};
	
	/**
	 * Set when moving to another screen of the app, so onPause leaves the music playing.
	 */
	private boolean continueMusic = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achievements);
		
		SharedPreferences achievements = getSharedPreferences(GameConstants.SHARED_PREFERENCES_ACHIEVEMENTS, MODE_PRIVATE);
		int enabledColor = getResources().getColor(R.color.achievement_enabled);
		int disabledColor = getResources().getColor(R.color.achievement_disabled);
		
		for (int i = 0; i < KEYS.length; i++) {
			// A key never stored reads as false, so that achievement shows in the disabled colour.
			int color = achievements.getBoolean(KEYS[i], false) ? enabledColor : disabledColor;
			
			TextView label = (TextView) findViewById(LABEL_IDS[i]);
			label.setTextColor(color);
			
			TextView about = (TextView) findViewById(ABOUT_IDS[i]);
			about.setTextColor(color);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (!continueMusic)
			MusicManager.pause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Cleared on each resume so a flag set when leaving for another screen does not keep the
		// music playing at a later pause that leaves the app.
		continueMusic = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Music counts as on when the preference has never been saved. disable() only makes later
		// starts do nothing; it does not stop music already playing.
		if (prefs.getBoolean(this.getString(R.string.key_pref_music), true))
		{
			MusicManager.enable();
		}
		else
		{
			MusicManager.disable();
		}
		
		MusicManager.start(this, 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the previous screen of the app, so the music keeps playing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			continueMusic = true;
		}
		
		// Passing the key on lets Back finish the activity as usual.
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		item.setIcon(R.drawable.ico_settings);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids other than MENU_SETTINGS return false, leaving them unhandled.
		boolean ret = false;
		
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			Intent i = new Intent(this, GameSettingsActivity.class);
			startLRActivity(i);
			ret = true;
			break;
		}
		
		return ret;
	}
	
	public void startLRActivity(Intent intent) {
		// Set before startActivity so the onPause caused by the launch sees it.
		continueMusic = true;
		startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Paired with AppStatsMgr.stop in onStop.
		AppStatsMgr.start(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		AppStatsMgr.stop(this);
	}
}
