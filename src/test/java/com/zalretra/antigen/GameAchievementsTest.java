/*
 * Plays Survivor games to their end with a score and kill count forced just before the player
 * dies, and checks the new-achievements text the HUD shows each time. It then opens the
 * Achievements screen from the main menu and checks which labels are coloured as earned. The
 * second game lists only achievements not already stored in the SPAchievements preferences, so the
 * order of the two playToEnd calls matters.
 */
package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Achievements earned at a game's end, and the Achievements screen the main menu opens. */
@RunWith(RobolectricTestRunner.class)
public class GameAchievementsTest {
    private GameHarness game;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * A score of 1,000,000 passes both the 100K and 1M thresholds, so the first game lists both.
     * The second game scores 100000 again, which is already earned and so not listed, plus 50
     * kills, which is new.
     */
    @Test
    public void newAchievementsAreListedOnceAndShownAsEarned() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        playToEnd(1000000, 0, "New Achievements:\n100K Points\n1M Points");
        // Checked with at least rather than equality, so points the game adds after the forced
        // score still pass.
        int highScore = prefs.getInt("key_pref_high_score", 0);
        assertTrue(highScore >= 1000000);

        // 100K again, and 50 antigens for the first time
        playToEnd(100000, 50, "New Achievements:\n50 Antigens");
        // 100000 is below the stored high score, so the second game must leave it as it was.
        assertEquals("a lower score keeps the high score", highScore, prefs.getInt("key_pref_high_score", 0));
        SharedPreferences earned = app.getSharedPreferences("SPAchievements", Context.MODE_PRIVATE);
        // Three entries: 100K, 1M and 50 Antigens, with nothing stored twice.
        assertEquals(3, earned.getAll().size());
        assertTrue(earned.getBoolean(GameConstants.PREF_ACHIEVEMENT_1M_POINTS, false));

        prefs.edit().putBoolean("key_pref_show_splash_screen", false).commit();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.achievements_button).performClick();
        // The click only records the intent, so the Achievements activity is built from it here.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class, intent).setup().get();
        int enabled = app.getResources().getColor(R.color.achievement_enabled);
        int disabled = app.getResources().getColor(R.color.achievement_disabled);
        assertColor(screen, R.id.achievement_100k_label, "100K Points", enabled);
        assertColor(screen, R.id.achievement_1m_label, "1M Points", enabled);
        assertColor(screen, R.id.achievement_a50_label, "50 Antigens", enabled);
        assertColor(screen, R.id.achievement_10m_label, "10M Points", disabled);
        assertColor(screen, R.id.achievement_perfect1_label, app.getString(R.string.achievement_perfect1), disabled);
        assertEquals(disabled, ((TextView) screen.findViewById(R.id.achievement_dizzy_about)).getCurrentTextColor());
    }

    /** A Survivor game that ends with this score and kill count (set just before the player dies). */
    private void playToEnd(int score, int killed, String achievementsText) throws Exception {
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 1);
        World world = game.world();
        assertTrue(game.waitForState(4, 30000));
        GamePlay.locked(game, () -> {
            world.thisPlayer.score = score;
            world.antigensKilled = killed;
        });
        GamePlay.die(game);
        // Exact equality, so an achievement earned earlier must not be listed again.
        assertTrue(GameHarness.waitFor(() -> achievementsText.equals(GamePlay.hudText(game)), 30000));
        assertEquals(9, world.gameState);
        assertTrue(GameHarness.waitFor(() -> world.text.startsWith("Survivor Mode: Normal"), 30000));
        GamePlay.touch(game);
        assertTrue(GameHarness.waitFor(() -> game.activity.isFinishing(), 30000));
        game.stop();
        // Cleared so that tearDown does not stop this game a second time.
        game = null;
    }

    private static void assertColor(AchievementsActivity screen, int id, String name, int color) {
        TextView label = (TextView) screen.findViewById(id);
        assertEquals(name, label.getText().toString());
        // The label's name is the failure message, so a wrong colour shows which label it was.
        assertEquals(name, color, label.getCurrentTextColor());
    }
}
