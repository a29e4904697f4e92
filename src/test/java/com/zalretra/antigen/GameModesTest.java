/*
 * Plays whole games through GameHarness and the GamePlay helpers. The tests cover a Survivor game
 * to its results and stored high score, a Story game through one continue to its boss and upsell
 * dialog, the easy How to play script, the pause menu and quit dialog, and removing an enemy from
 * the world's packed enemies array. Game fields are read on the test thread while the game thread
 * runs, and written only inside GamePlay.locked. Every step waits with GameHarness.waitFor instead
 * of counting frames. States used are 4 running, 12 the story start screen and 13 the continue
 * prompt.
 */
package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.zalretra.antigen.gameobjects.Boss;
import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.GameItem;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.antigen.gameobjects.Prop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Survivor, Story, How to play and pausing, run through GameActivity as PlayActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameModesTest {
    /**
     * One reference pixel in 16.16 fixed point.
     */
    private static final int PX = 1 << 16;
    private GameHarness game;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void survivorGameIsPlayedToItsEndAndStoresTheHighScore() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored high score of 1 means any positive final score must replace it.
        prefs.edit().putInt("key_pref_high_score", 1).commit();
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 1);

        assertTrue(GameHarness.waitFor(() -> "Survivor Mode\nDifficulty: Normal".equals(game.world().text), 30000));
        // A Survivor game has its level loaded at level 0.
        assertTrue(game.world().levelLoaded && game.world().level == 0);
        assertTrue(game.waitForState(4, 30000));
        Player player = game.world().thisPlayer;

        GamePlay.press(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        // One DPAD right press turns the player from 0 to 90 degrees.
        assertTrue("rotates", GameHarness.waitFor(() -> player.rotDirection == 90, 30000));
        GamePlay.kill(game, GamePlay.enemy(game));
        assertEquals(1, game.world().antigensKilled);

        GameItem vitamin = GamePlay.vitamin(game);
        int hp = player.hp;
        // Steering onto the vitamin must count one pickup and raise hp above its value before the
        // pickup.
        GamePlay.steerTo(game, vitamin);
        assertEquals(1, player.itemPickupCount);
        assertTrue("the vitamin heals", player.hp > hp);
        assertTrue("the kill scores", GameHarness.waitFor(() -> player.score > 0, 30000));

        GamePlay.die(game);
        // The expected text is rebuilt on every poll, so it uses the final score and kill count.
        assertTrue("results", GameHarness.waitFor(() -> game.world().text.startsWith(
                "Survivor Mode: Normal\nTotal Score: " + player.score + "\nAntigens Killed: " + game.world().antigensKilled + "\n"), 30000));
        GamePlay.touch(game);
        assertTrue("the game ends", GameHarness.waitFor(() -> game.activity.isFinishing(), 30000));
        // The stored high score must equal the game's score exactly.
        assertEquals(player.score, prefs.getInt("key_pref_high_score", 0));
    }

    @Test
    public void storyGameContinuesAfterADeathAndEndsWhenTheBossDies() throws Exception {
        game = GameHarness.start(GameActivity.MODE_STORY, GameActivity.DIFFICULTY_NORMAL, 1);
        World world = game.world();
        assertTrue("story start screen", game.waitForState(12, 30000));
        assertEquals(1, world.level);
        // Touches until the story start screen is left. One touch might land before the screen
        // accepts input.
        GamePlay.touchUntil(game, () -> world.gameState != 12);
        assertTrue(game.waitForState(4, 30000));

        GamePlay.die(game);
        // A death in Story mode leads to the continue prompt, state 13, instead of results.
        assertTrue("continue prompt", GameHarness.waitFor(() -> "Touch to continue".equals(world.text), 30000));
        assertEquals(13, world.gameState);
        GamePlay.touch(game);
        assertTrue(GameHarness.waitFor(() -> world.gameState == 4 && world.thisPlayer.isAlive, 30000));
        // The continue counts one used life.
        assertEquals(1, world.livesUsed);

        GamePlay.locked(game, () -> {
            // Both values are set under the lock so the game thread sees them together. With no
            // kills remaining, the next step raises the difficulty to 19 and brings the boss.
            world.difficultyLevel = 18;
            world.nextLevelKillsRemaining = 0;
        });
        assertTrue("the boss comes", GameHarness.waitFor(() -> world.boss != null, 30000));
        assertEquals(19, world.difficultyLevel);
        Boss boss = world.boss;
        // A copy, so the loop below reaches every part even if the boss's own array changes as
        // parts die.
        Enemy[] parts = boss.enemies.clone();
        GamePlay.locked(game, () -> {
            // Moves the boss and its target to the centre of the 480x320 surface, so it stays
            // where the test put it.
            boss.x = boss.targetX = 240 * PX;
            boss.y = boss.targetY = 160 * PX;
            for (Enemy part : parts) {
                part.hp = PX;
            }
        });
        // Waits until the first part has followed the boss to within 40 px before the parts are
        // killed.
        assertTrue(GameHarness.waitFor(() -> Math.abs(parts[0].x - boss.x) <= 40 * PX, 30000));
        for (Enemy part : parts) {
            GamePlay.kill(game, part);
        }

        assertTrue("results", GameHarness.waitFor(() -> world.text.startsWith("Level 1 Complete."), 30000));
        // Using a continue must keep the perfect-level achievement for level 1 from being stored.
        assertFalse("not perfect after a continue", RuntimeEnvironment.getApplication().getSharedPreferences(
                "SPAchievements", 0).contains(GameConstants.PREF_ACHIEVEMENT_PERFECT_LEVEL_1));
        GamePlay.touch(game);
        // Touching the results shows the upsell dialog, and its OK button finishes the activity.
        assertTrue("upsell", GameHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpsellDialog, 30000));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        GameHarness.idle();
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void howToPlayRunsItsScriptUntilInputStartsTheRound() throws Exception {
        // Easy difficulty runs the How to play script in demo mode before the real round.
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_EASY, 1);
        World world = game.world();
        assertTrue(GameHarness.waitFor(() -> "Antigen\nHow To Play".equals(world.text), 30000));
        assertTrue(game.waitForState(4, 30000));
        assertTrue(world.isDemoMode);
        assertTrue(GameHarness.waitFor(() -> caption(world).equals("Welcome to Antigen."), 30000));
        int x = world.thisPlayer.x;
        assertTrue(GameHarness.waitFor(() -> caption(world).equals("Use the joystick to move around."), 30000));
        // The script itself moves the player right, with no input from the test.
        assertTrue("the script moves the player", GameHarness.waitFor(() -> world.thisPlayer.x > x, 30000));

        // Any touch ends the demo and starts the real Survivor round on easy.
        GamePlay.touch(game);
        assertTrue(GameHarness.waitFor(() -> "Survivor Mode\nDifficulty: Easy".equals(world.text), 30000));
        assertFalse(world.isDemoMode);
        assertTrue(game.waitForState(4, 30000));
        assertTrue("the real round spawns enemies", GamePlay.enemy(game) != null);
    }

    private static String caption(World world) {
        Prop prop = world.props[0];
        // Returns an empty string when there is no prop or no text, so the equals checks above
        // never fail with a null. The text is turned into a String because it is compared as one.
        return prop == null || prop.text == null ? "" : new String(prop.text);
    }

    @Test
    public void optionsMenuPausesAndBackAsksBeforeQuitting() throws Exception {
        // Without this media info the level song could not be prepared, and isPlaying below would
        // stay false.
        ShadowMediaPlayer.addMediaInfo(GameEffectsTest.source(R.raw.survivor_mode_song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MusicManager.release();
        MusicManager.enable();
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 1);
        World world = game.world();
        assertTrue(game.waitForState(4, 30000));
        assertTrue("the level song plays", MusicManager.isPlaying());

        RoboMenu menu = new RoboMenu(game.activity);
        game.activity.onCreateOptionsMenu(menu);
        // Preparing the options menu pauses the game, shows Paused on the HUD and stops the music.
        game.activity.onPrepareOptionsMenu(menu);
        assertTrue("paused", GameHarness.waitFor(() -> "Paused".equals(GamePlay.hudText(game)), 30000));
        assertTrue(world.isPaused);
        assertFalse(MusicManager.isPlaying());
        game.activity.onOptionsItemSelected(item(menu, R.string.resume));
        assertFalse(world.isPaused);
        assertTrue(MusicManager.isPlaying());
        assertTrue(GameHarness.waitFor(() -> !"Paused".equals(GamePlay.hudText(game)), 30000));

        // Preparing the menu again pauses again, and this time a touch resumes instead of a menu
        // item.
        game.activity.onPrepareOptionsMenu(menu);
        assertTrue(GameHarness.waitFor(() -> world.isPaused, 30000));
        GamePlay.touch(game);
        assertTrue("a touch resumes", GameHarness.waitFor(() -> !world.isPaused, 30000));

        game.activity.onOptionsItemSelected(item(menu, R.string.controls));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MovementSystemDialog);
        ShadowDialog.getLatestDialog().dismiss();
        game.activity.onOptionsItemSelected(item(menu, R.string.settings));
        // The Settings item starts GameSettingsActivity, checked through the recorded intent.
        assertEquals(GameSettingsActivity.class.getName(),
                shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());

        game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(GameHarness.waitFor(() -> world.isPaused, 30000));
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit instanceof QuitGameDialog);
        quit.findViewById(R.id.no_button).performClick();
        GameHarness.idle();
        assertFalse(quit.isShowing());
        assertFalse(game.activity.isFinishing());
        // Answering no dismisses the dialog and leaves the game thread running.
        assertTrue(game.thread().getIsRunning());

        game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second Back shows the same dialog instance again.
        assertTrue(quit.isShowing());
        quit.findViewById(R.id.yes_button).performClick();
        GameHarness.idle();
        assertTrue(game.activity.isFinishing());
        // Answering yes finishes the activity and stops the game thread.
        assertFalse(game.thread().getIsRunning());
    }

    private static MenuItem item(Menu menu, int title) {
        // Matches by the displayed title, since the items' ids are not used here, and throws when
        // no item has it.
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < menu.size(); i++) {
            if (text.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    @Test
    public void enemiesLeaveTheirPackedArrayWithoutLosingTheOthers() throws Exception {
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 1);
        Enemy[] enemies = game.world().enemies;
        assertTrue(GameHarness.waitFor(() -> enemies[1] != null, 30000));
        Enemy first = enemies[0];
        Enemy second = enemies[1];
        // Removing the first enemy must move the last one, here the second, into index 0 instead
        // of leaving a hole.
        GamePlay.miss(game, first);
        assertTrue("the last one fills the hole", GameHarness.waitFor(() -> enemies[0] == second, 30000));
        int x = second.x;
        // A falling x shows the game thread still updates the enemy at its new index.
        assertTrue("and is still updated", GameHarness.waitFor(() -> second.x < x, 30000));
        assertTrue("a new one goes after it", GameHarness.waitFor(() -> enemies[1] != null, 30000));
        // The new spawn takes index 1 and is neither of the earlier two.
        assertTrue(enemies[1] != first && enemies[1] != second && enemies[0] == second);
    }
}
