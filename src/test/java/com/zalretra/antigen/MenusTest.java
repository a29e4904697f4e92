/*
 * Drives the main menu, the play chooser, the more-games dialog and the settings screen through
 * Robolectric, checking which activity each button starts and which sound is playing. Menu state
 * is kept in statics: MainMenuActivity's splashShown and silentShown, MusicManager, and
 * AppStatsMgr.events. resetMenus therefore runs before each test so that one test's state does not
 * change another's. Each MediaPlayer created is recorded through a create listener that adds its
 * shadow to players, and playing checks those shadows by data source. The next screen is built
 * from the intent the shadow recorded, because Robolectric does not launch it.
 */
package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The menu screens (Start, More games, Choose a game), the menu music across them and the splash
 * sound.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /** The players MediaPlayer.create made during the test, by their shadows. */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Statics keep their values between tests in the same JVM, so every test starts from this
        // reset.
        resetMenus();
    }

    /** Resets the static state the menus keep (splash, silent toast, music) and registers the raw sounds. */
    static void resetMenus() throws Exception {
        // With both flags set back to false, the splash and the silent-ringer toast behave as on a
        // first launch; a flag left at true by an earlier test would skip them.
        setStatic(MainMenuActivity.class, "splashShown", false);
        setStatic(MainMenuActivity.class, "silentShown", false);
        // MusicManager's player state is cleared and music is turned back on, since an earlier
        // test may have switched the music setting off.
        MusicManager.release();
        MusicManager.stop();
        MusicManager.setEnabled(true);
        AppStatsMgr.events.clear();
        // ShadowMediaPlayer only loads data sources it has media info for. Registering both raw
        // sounds, each with a 60000 ms duration and no preparation delay, lets them load and play.
        for (int raw : new int[] { R.raw.menu_song, R.raw.battery_powered_splash }) {
            ShadowMediaPlayer.addMediaInfo(source(raw), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The list is cleared and the listener set again, so an index such as players.get(0)
        // counts only players created in this test.
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static DataSource source(int raw) {
        // This URI form has to match the players' data sources exactly, because playing compares
        // the two with equals.
        return DataSource.toDataSource("android.resource://com.zalretra.antigen/" + raw);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void idle() {
        // Runs every task that is due now on the main looper without moving the clock; it is used
        // after clicks whose effect is posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void showSplash(boolean on) {
        // commit stores the value synchronously, before the activity that reads it is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_pref_show_splash_screen", on).commit();
    }

    /** Starts the main menu with the splash setting off, so it shows at once. */
    static ActivityController<MainMenuActivity> menu() {
        showSplash(false);
        return Robolectric.buildActivity(MainMenuActivity.class).setup();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean playing(int raw) {
        for (ShadowMediaPlayer p : players) {
            // A player counts only if its source matches and it is really playing, so a player of
            // the same sound that was created but then paused or stopped does not count.
            if (source(raw).equals(p.getDataSource()) && p.isReallyPlaying()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsSplashThenMenu() throws Exception {
        // a first start without the splash (the host's first screen is slow to load; the splash runs on
        // real time), left with Back: the next start shows the splash again
        ActivityController<MainMenuActivity> first = menu();
        first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.pause().stop().destroy();
        // Once the first menu has been left with Back and destroyed, no music is still playing.
        assertFalse(MusicManager.isPlaying());

        showSplash(true);
        ActivityController<MainMenuActivity> c = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity a = c.get();
        // With the splash on, the splash layout takes the menu's place, so the play button does
        // not exist until the splash ends.
        assertNotNull(a.findViewById(R.id.splash_image));
        assertNull(a.findViewById(R.id.play_button));

        // the splash sound plays once the fade-in is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(playing(R.raw.battery_powered_splash));

        // waitFor polls until the menu layout replaces the splash; the five labels checked after
        // it are the app's English strings.
        assertTrue(GameHarness.waitFor(() -> a.findViewById(R.id.play_button) != null, 30000));
        assertEquals("Play", text(a, R.id.play_button));
        assertEquals("Leaderboards", text(a, R.id.leaderboard_button));
        assertEquals("Achievements", text(a, R.id.achievements_button));
        assertEquals("Settings", text(a, R.id.settings_button));
        assertEquals("More Games", text(a, R.id.more_games_button));
        assertTrue(playing(R.raw.menu_song));
        // No toast appears, because the ringer is in its default mode here, unlike in the
        // silent-ringer test.
        assertNull(ShadowToast.getLatestToast());

        // Item 0 of the options menu is Settings.
        assertTrue(shadowOf(a).clickMenuItem(0));
        assertEquals(GameSettingsActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void silentRingerShowsToastOnceAndKeepsSplashQuiet() throws Exception {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The ringer is set to silent before the menu is built, so the check made at startup
        // already sees it.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ActivityController<MainMenuActivity> c = Robolectric.buildActivity(MainMenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The 1200 ms are the same wait after which the splash sound plays in
        // startShowsSplashThenMenu; with the ringer silent it does not play.
        assertFalse(playing(R.raw.battery_powered_splash));
        assertTrue(GameHarness.waitFor(() -> c.get().findViewById(R.id.play_button) != null, 30000));
        assertEquals(c.get().getString(R.string.sound_disabled), ShadowToast.getTextOfLatestToast());

        // the menu shown again (back from another screen) does not repeat the toast nor the splash
        c.pause().stop().restart().start().resume();
        assertNotNull(c.get().findViewById(R.id.play_button));
        // The toast count covers the whole test, so a count of one covers both the first start and
        // the restart.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void moreGamesOpensTheMarket() throws Exception {
        MainMenuActivity a = menu().get();
        a.findViewById(R.id.more_games_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof OtherGamesDialog);
        assertTrue(d.isShowing());

        int[] views = { R.id.upsell_button, R.id.dc_title, R.id.lr_text, R.id.lr3d_button, R.id.wixel_title };
        String[] packages = { "com.zalretra.antigenoutbreak", "com.zalretra.deadlychambersdemo", "net.rbgrn.lightracer",
                "com.zalretra.lightracer3dbasic", "net.rbgrn.wuzzletrial" };
        // The two arrays are paired by index, view i going with package i. Each click must start a
        // market intent for that package and log a referral event for it.
        for (int i = 0; i < views.length; i++) {
            d.findViewById(views[i]).performClick();
            Intent market = next(a);
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=" + packages[i], market.getDataString());
            // Only the last event is checked, so the event for the click just made must be the
            // most recent one logged.
            assertEquals("Referral Search - " + packages[i], AppStatsMgr.events.get(AppStatsMgr.events.size() - 1));
        }
    }

    @Test
    public void playChoosesModeAndDifficulty() throws Exception {
        MainMenuActivity menu = menu().get();
        menu.findViewById(R.id.play_button).performClick();
        Intent play = next(menu);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        PlayActivity a = Robolectric.buildActivity(PlayActivity.class, play).setup().get();

        String[] modes = { "Story", "Survivor" };
        int[] modeButtons = { R.id.story_mode_button, R.id.survivor_mode_button };
        int[] diffButtons = { R.id.normal_button, R.id.extreme_button };
        String[] difficulties = { "Medium", "Extreme" };
        // The arrays are paired by index: Story with normal_button must give "Medium", and
        // Survivor with extreme_button must give "Extreme".
        for (int i = 0; i < 2; i++) {
            a.findViewById(modeButtons[i]).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d instanceof DifficultyDialog);
            d.findViewById(diffButtons[i]).performClick();
            // Idling lets the posted dismissal and the activity start run before they are checked.
            idle();
            assertFalse(d.isShowing());
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own game intent.
            Intent game = next(a);
            assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(modes[i], game.getStringExtra("Mode"));
            assertEquals(difficulties[i], game.getStringExtra("Difficulty"));
        }

        // Back on the dialog cancels: no game starts
        a.findViewById(R.id.story_mode_button).performClick();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // Nothing has been started since the last intent was taken, so null here means the cancel
        // started no game.
        assertNull(next(a));

        // the options menu's Settings opens the settings here too
        assertTrue(shadowOf(a).clickMenuItem(0));
        assertEquals(GameSettingsActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void menuMusicPlaysAcrossTheMenuScreens() throws Exception {
        ActivityController<MainMenuActivity> menu = menu();
        assertTrue(playing(R.raw.menu_song));

        // Settings: the song goes on
        menu.get().findViewById(R.id.settings_button).performClick();
        // Pausing the menu to open Settings must not stop the song, and neither may stopping it
        // afterwards.
        menu.pause();
        assertTrue(playing(R.raw.menu_song));
        menu.stop();
        ActivityController<GameSettingsActivity> settings =
                Robolectric.buildActivity(GameSettingsActivity.class, next(menu.get())).setup();
        assertTrue(playing(R.raw.menu_song));

        // the volume setting applies; music off stops it, on plays it again
        GameSettingsTabActivity sound = SettingsTest.tab(settings.get(), "Sound", "Sound");
        SettingsTest.click(sound, "key_pref_music_volume");
        // Item 0 of the volume list is the setting that leaves the first player at a left volume
        // of 0.25.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(0.25f, players.get(0).getLeftVolume(), 0f);
        SettingsTest.click(sound, "key_pref_music");
        assertFalse(MusicManager.isPlaying());
        SettingsTest.click(sound, "key_pref_music");
        assertTrue(playing(R.raw.menu_song));
        // The last player created also has 0.25, so the volume setting still applies after music
        // is turned back on.
        assertEquals(0.25f, players.get(players.size() - 1).getLeftVolume(), 0f);

        // Back to the menu, then Play: the song goes on
        settings.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.pause();
        assertTrue(playing(R.raw.menu_song));
        // The menu resumes before settings is stopped and destroyed, in the same order the
        // platform uses when going back.
        menu.restart().start().resume();
        settings.stop().destroy();
        menu.get().findViewById(R.id.play_button).performClick();
        menu.pause();
        assertTrue(playing(R.raw.menu_song));
        menu.stop();
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, next(menu.get())).setup();
        assertTrue(playing(R.raw.menu_song));

        // the app leaves (home): the music pauses
        play.pause();
        // Pausing the play screen with no other menu screen coming to the front counts as leaving
        // the app, so the music stops.
        assertFalse(MusicManager.isPlaying());
    }
}
