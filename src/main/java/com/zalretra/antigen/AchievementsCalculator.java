package com.zalretra.antigen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Works out the achievements earned in the game that just ended and stores them in the
 * achievements preferences. All thresholds apply to one game.
 */
public class AchievementsCalculator {
	
	// Limits of the HUD text box the names are shown in (HUDRenderer.processText).
	private static final int MAX_TEXT_LENGTH = 255;
	private static final int MAX_TEXT_LINES = 30;
	private static final int MAX_LINE_LENGTH = 40;
	
	public AchievementsCalculator() {
	}
	
	/**
	 * Stores every achievement earned in this game and returns the display names of those not
	 * earned before. When the names would not fit the HUD text box under the achievements label,
	 * the list holds only R.string.too_many_achievements_to_list.
	 * @param context used for the preferences and strings.
	 * @param world the world of the game that ended; state 9 in story mode means the boss died.
	 * @return the names of the new achievements, empty if there are none.
	 */
	public ArrayList<String> calcNewAchievements(Context context, World world) {
		SharedPreferences prefs = context.getSharedPreferences(GameConstants.SHARED_PREFERENCES_ACHIEVEMENTS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		ArrayList<String> newAchievements = new ArrayList<String>();
		int score = world.thisPlayer.score;
		
		check(context, prefs, editor, newAchievements, world.autospins >= 3,
				GameConstants.PREF_ACHIEVEMENT_DIZZY, R.string.achievement_dizzy);
		check(context, prefs, editor, newAchievements, world.powers >= 3,
				GameConstants.PREF_ACHIEVEMENT_SUPER_POWER, R.string.achievement_super_power);
		check(context, prefs, editor, newAchievements, world.gravities >= 3,
				GameConstants.PREF_ACHIEVEMENT_HIGH_GRAVITY, R.string.achievement_high_gravity);
		check(context, prefs, editor, newAchievements, score >= 100000,
				GameConstants.PREF_ACHIEVEMENT_100K_POINTS, R.string.achievement_100k);
		check(context, prefs, editor, newAchievements, score >= 1000000,
				GameConstants.PREF_ACHIEVEMENT_1M_POINTS, R.string.achievement_1m);
		check(context, prefs, editor, newAchievements, score >= 10000000,
				GameConstants.PREF_ACHIEVEMENT_10M_POINTS, R.string.achievement_10m);
		check(context, prefs, editor, newAchievements, score >= 100000000,
				GameConstants.PREF_ACHIEVEMENT_100M_POINTS, R.string.achievement_100m);
		check(context, prefs, editor, newAchievements, world.antigensKilled >= 50,
				GameConstants.PREF_ACHIEVEMENT_50_ANTIGENS, R.string.achievement_a50);
		check(context, prefs, editor, newAchievements, world.antigensKilled >= 100,
				GameConstants.PREF_ACHIEVEMENT_100_ANTIGENS, R.string.achievement_a100);
		check(context, prefs, editor, newAchievements, world.antigensKilled >= 500,
				GameConstants.PREF_ACHIEVEMENT_500_ANTIGENS, R.string.achievement_a500);
		check(context, prefs, editor, newAchievements, world.antigensKilled >= 1000,
				GameConstants.PREF_ACHIEVEMENT_1K_ANTIGENS, R.string.achievement_a1k);
		// Story mode reaches state 9 only when the boss dies, so this is a completed level 1
		// without a continue.
		check(context, prefs, editor, newAchievements,
				world.gameMode == GameConstants.GAME_MODE_STORY && world.level == 1 && world.livesUsed == 0,
				GameConstants.PREF_ACHIEVEMENT_PERFECT_LEVEL_1, R.string.achievement_perfect1);
		
		if (!newAchievements.isEmpty()) {
			editor.commit();
			
			if (!fitsTextBox(context.getString(R.string.achievements_label), newAchievements)) {
				newAchievements.clear();
				newAchievements.add(context.getString(R.string.too_many_achievements_to_list));
			}
		}
		
		return newAchievements;
	}
	
	/**
	 * Nothing is held between games.
	 */
	public void release() {
	}
	
	/**
	 * Adds the achievement to the editor and its name to the list if it is earned now and was
	 * not earned before.
	 */
	private void check(Context context, SharedPreferences prefs, SharedPreferences.Editor editor,
			ArrayList<String> newAchievements, boolean earned, String key, int nameId) {
		if (earned && !prefs.getBoolean(key, false)) {
			editor.putBoolean(key, true);
			newAchievements.add(context.getString(nameId));
		}
	}
	
	/**
	 * Checks the text GameThread builds, the label and each name on its own line.
	 */
	private boolean fitsTextBox(String label, ArrayList<String> names) {
		int length = label.length();
		boolean linesFit = label.length() <= MAX_LINE_LENGTH;
		for (String name : names) {
			length += 1 + name.length();
			linesFit &= name.length() <= MAX_LINE_LENGTH;
		}
		return linesFit && length <= MAX_TEXT_LENGTH && names.size() + 1 <= MAX_TEXT_LINES;
	}
}
