/*
 * Checks the side effects of a running game: sounds recorded by the SoundPool the game's sound
 * manager holds, vibration lengths recorded by RecordingVibratorShadow, and the songs
 * MusicManager's MediaPlayers play. Each setting change is written to the default preferences and
 * followed by GamePlay.leaveAndReturn before its effect is checked. The asserted field is a cursor
 * into the shared vibration list, so assertVibrates calls must come in the order the effects
 * happen.
 */
package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Sound effects, vibration and music of a running game. */
@RunWith(RobolectricTestRunner.class)
public class GameEffectsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private GameHarness game;
    private int asserted;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void soundEffectsPlayOnGameEventsOnlyWhenOnAndTheRingerIsNormal() throws Exception {
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 1);
        assertTrue(game.waitForState(4, 30000));
        SoundPool pool = soundPool();
        assertNotNull(pool);
        // The test relies on this being the same list the shadow keeps appending to, so later
        // plays show up in it.
        List<?> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        GamePlay.enemy(game);
        assertFalse("an enemy spawning plays", played.isEmpty());
        // Counted after the spawn, so the rotation must add at least one more sound.
        int spawned = played.size();
        GamePlay.press(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("a rotation plays", GameHarness.waitFor(() -> played.size() > spawned, 30000));

        prefs.edit().putBoolean(app.getString(R.string.key_pref_sound_fx_enabled), false).commit();
        GamePlay.leaveAndReturn(game);
        // With sound effects off, the sound manager holds no pool at all once the game is back.
        assertNull(soundPool());
        int before = played.size();
        GamePlay.rotate(game);
        Enemy enemy = GamePlay.enemy(game);
        GamePlay.kill(game, enemy);
        // Waits for the kill to finish, so any sound it would play has already happened before the
        // count is compared.
        assertTrue(GameHarness.waitFor(() -> !enemy.isActive, 30000));
        assertEquals("silent while off", before, played.size());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The ringer is now vibrate, so even with sound effects back on the game builds no pool.
        prefs.edit().putBoolean(app.getString(R.string.key_pref_sound_fx_enabled), true).commit();
        GamePlay.leaveAndReturn(game);
        assertNull("no sounds unless the ringer is normal", soundPool());
    }

    private SoundPool soundPool() {
        // Read by reflection, and null when sound effects are off or the ringer is not normal.
        return ReflectionHelpers.getField(GamePlay.resources(game).soundManager, "soundPool");
    }

    @Test
    public void gameEventsVibrateOnlyWhenVibrationIsOn() throws Exception {
        List<Long> vibrations = RecordingVibratorShadow.lengths;
        // lengths is static and outlives each test, so the cursor starts past vibrations recorded
        // earlier.
        asserted = vibrations.size();
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 1);
        assertTrue(game.waitForState(4, 30000));
        // the stand-in plays each effect as one vibration of the length antigen_galaxys.ivt gives it
        GamePlay.rotate(game);
        assertVibrates(20, "rotate");
        GamePlay.miss(game, GamePlay.enemy(game));
        assertVibrates(250, "player damage");
        // Lining an enemy up first drains and then pops it, so two vibrations are expected in that
        // order.
        GamePlay.lineUp(game, GamePlay.enemy(game));
        assertVibrates(60, "enemy drain");
        assertVibrates(80, "enemy pop");
        GamePlay.steerTo(game, GamePlay.vitamin(game));
        assertVibrates(40, "item pickup");

        prefs.edit().putBoolean(app.getString(R.string.key_pref_vibration), false).commit();
        GamePlay.leaveAndReturn(game);
        int count = vibrations.size();
        Player player = game.world().thisPlayer;
        GamePlay.rotate(game);
        Enemy enemy = GamePlay.enemy(game);
        GamePlay.kill(game, enemy);
        int hp = player.hp;
        GamePlay.miss(game, GamePlay.enemy(game));
        // Waits for both the kill and the damage, so any vibration they caused is recorded before
        // the count is compared.
        assertTrue(GameHarness.waitFor(() -> !enemy.isActive && player.hp < hp, 30000));
        assertEquals("nothing vibrates while off", count, vibrations.size());

        prefs.edit().putBoolean(app.getString(R.string.key_pref_vibration), true).commit();
        GamePlay.leaveAndReturn(game);
        GamePlay.die(game);
        assertVibrates(500, "death");
    }

    /** Waits for a vibration of the effect's length after the one last asserted. */
    private void assertVibrates(long ms, String effect) throws InterruptedException {
        List<Long> vibrations = RecordingVibratorShadow.lengths;
        // Scans from the cursor and skips lengths that do not match. For example, with lengths 20,
        // 250 and the cursor at 0, waiting for 250 passes over 20 and leaves the cursor at 2, so
        // each vibration is matched at most once.
        assertTrue(effect, GameHarness.waitFor(() -> {
            while (asserted < vibrations.size()) {
                if (vibrations.get(asserted++) == ms) {
                    return true;
                }
            }
            return false;
        }, 30000));
    }

    @Test
    public void levelSongsPlayInGameAndTheStorySongOnTheStoryScreen() throws Exception {
        for (int song : new int[] { R.raw.menu_song, R.raw.level_1_song, R.raw.survivor_mode_song, R.raw.story_start_song }) {
            // ShadowMediaPlayer needs media info for each data source it prepares: here a 1000 ms
            // duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        // Records every player created from now on, so playing can see which one is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MusicManager.release();
        // MusicManager keeps static state across tests, so it is released and enabled again after
        // the listener is in place.
        MusicManager.enable();

        game = GameHarness.start(GameActivity.MODE_STORY, GameActivity.DIFFICULTY_NORMAL, 1);
        // State 12 is the story start screen, where the story song should play.
        assertTrue(game.waitForState(12, 30000));
        assertTrue("story song", GameHarness.waitFor(() -> source(R.raw.story_start_song).equals(playing(players)), 30000));
        GamePlay.touch(game);
        assertTrue("level song", GameHarness.waitFor(() -> source(R.raw.level_1_song).equals(playing(players)), 30000));
        GamePlay.die(game);
        // Checked at once after the death, without waiting.
        assertFalse("a death stops it", MusicManager.isPlaying());

    }

    static DataSource source(int song) {
        // The resource URI uses the raw id number, the form these songs' data sources are compared
        // in.
        return DataSource.toDataSource("android.resource://com.zalretra.antigen/" + song);
    }

    /** The song of the one player that plays, or null. */
    private static DataSource playing(List<MediaPlayer> players) {
        DataSource song = null;
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                // Two players playing at once fails the test rather than returning either song.
                assertNull("one song at a time", song);
                song = shadowOf(player).getDataSource();
            }
        }
        return song;
    }
}
