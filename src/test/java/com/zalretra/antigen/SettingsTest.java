/*
 * Drives the settings screens under Robolectric the way a user would. Each test starts at the main
 * menu's settings button and opens a tab's content activity from its tab spec. It then taps
 * preferences through the screen's list adapter and answers the dialogs that appear. Finally it
 * checks the stored default SharedPreferences, the preference titles and any toast. Every tap or
 * key press is followed by MenusTest.idle before anything is checked. The static helpers take the
 * activity as an argument, so other tests in the package can call them too.
 */
package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings: GameSettingsActivity and its four GameSettingsTabActivity tabs, the key binding
 * and movement system dialogs, and where the settings take effect.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built fresh in setUp for each test, from the intent MenusTest.next takes from the menu after
     * the settings button's click.
     */
    private GameSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        MenusTest.resetMenus();
        MainMenuActivity menu = MenusTest.menu().get();
        menu.findViewById(R.id.settings_button).performClick();
        // The settings activity is built from the menu's outgoing intent, not one made here, so
        // the button's own intent is what gets tested.
        settings = Robolectric.buildActivity(GameSettingsActivity.class, MenusTest.next(menu)).setup().get();
    }

    /** Starts the tab's content activity with its spec's intent, as the tab host would. */
    private GameSettingsTabActivity tab(String tag, String label) {
        return tab(settings, tag, label);
    }

    /**
     * Fails unless the spec with this tag shows the expected label. Its content intent must also
     * name GameSettingsTabActivity with the tag in the "Tab" extra. The tab activity is then built
     * from that same intent, so it reads the same extra.
     */
    static GameSettingsTabActivity tab(GameSettingsActivity settings, String tag, String label) {
        ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(settings.getTabHost()).getSpecByTag(tag));
        assertEquals(label, spec.getIndicatorLabel());
        Intent intent = spec.getContentAsIntent();
        assertEquals(GameSettingsTabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tag, intent.getStringExtra("Tab"));
        return Robolectric.buildActivity(GameSettingsTabActivity.class, intent).setup().get();
    }

    /** Taps the preference in the tab's list, as the user would. */
    static void click(PreferenceActivity a, String key) {
        PreferenceScreen screen = a.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        // Looks for the preference's row by identity in the root adapter and clicks that position.
        // The click then goes through PreferenceScreen.onItemClick, not straight to the
        // preference. A key with no matching row clicks nothing.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == screen.findPreference(key)) {
                screen.onItemClick(a.getListView(), null, i, i);
            }
        }
        MenusTest.idle();
    }

    static String title(PreferenceActivity a, String key) {
        // A key missing from the screen makes findPreference return null, so this fails with a
        // NullPointerException.
        return a.findPreference(key).getTitle().toString();
    }

    static SharedPreferences prefs() {
        // The store the settings write to, as the checks after each tap show.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void press(Dialog d, int keyCode) {
        // Only ACTION_DOWN is sent and no key-up follows, so the dialog under test must act on the
        // key-down alone.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        MenusTest.idle();
    }

    /** Taps the movement system item and then the given button of its dialog. */
    static void chooseMovementSystem(PreferenceActivity a, int button) {
        click(a, "key_pref_movement_system");
        // The item must open a MovementSystemDialog; the button id is looked up in that dialog's
        // own views.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MovementSystemDialog);
        d.findViewById(button).performClick();
        MenusTest.idle();
    }

    @Test
    public void controlsTabBindsKeysAndMovementSystem() throws Exception {
        // The first three tabs are checked only for tag, label and intent, and that each can be
        // built.
        tab("General", "General");
        tab("Graphics", "Graphics");
        tab("Sound", "Sound");
        GameSettingsTabActivity controls = tab("Controls", "Controls");
        assertNotNull(controls.findPreference("key_pref_use_zeemote"));
        // Expected titles before any change: the default keys and movement system, shown as "name
        // = value".
        assertEquals("Move Up = W", title(controls, "key_pref_bind_moveup"));
        assertEquals("Rotate Clockwise = DPAD Right", title(controls, "key_pref_bind_rotatecw"));
        assertEquals("Movement System = Tilt", title(controls, "key_pref_movement_system"));

        // bind D (Move Right's key) to Move Up: Move Right loses it
        click(controls, "key_pref_bind_moveup");
        Dialog bind = ShadowDialog.getLatestDialog();
        assertTrue(bind instanceof BindKeyDialog);
        // Pressing D closes the dialog and stores its key code under Move Up. Move Right held D,
        // so it is set to -1 and its title shows nothing after "=".
        press(bind, KeyEvent.KEYCODE_D);
        assertFalse(bind.isShowing());
        assertEquals(KeyEvent.KEYCODE_D, prefs().getInt("key_pref_bind_moveup", 0));
        assertEquals(-1, prefs().getInt("key_pref_bind_moveright", 0));
        assertEquals("Move Up = D", title(controls, "key_pref_bind_moveup"));
        assertEquals("Move Right = ", title(controls, "key_pref_bind_moveright"));

        chooseMovementSystem(controls, R.id.trackball_button);
        // Trackball is stored as 3. No toast appears, since Zeemote is still unchecked.
        assertEquals(3, prefs().getInt("key_pref_movement_system", -1));
        assertEquals("Movement System = Trackball", title(controls, "key_pref_movement_system"));
        assertNull(ShadowToast.getLatestToast());

        // Zeemote checked while tilt is the movement system: the warning
        chooseMovementSystem(controls, R.id.tilt_button);
        assertEquals("Movement System = Tilt", title(controls, "key_pref_movement_system"));
        // Checking Zeemote while Tilt is chosen sets the flag and shows the tilt warning as a
        // toast.
        click(controls, "key_pref_use_zeemote");
        assertTrue(prefs().getBoolean("key_pref_use_zeemote", false));
        assertEquals(controls.getString(R.string.zeemote_tilt_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindCancelAndZeemoteWarningRules() throws Exception {
        GameSettingsTabActivity controls = tab("Controls", "Controls");
        // Back in the key dialog binds nothing
        click(controls, "key_pref_bind_moveleft");
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_BACK);
        // After Back, Move Left still holds A in both the store and its title.
        assertEquals(KeyEvent.KEYCODE_A, prefs().getInt("key_pref_bind_moveleft", 0));
        assertEquals("Move Left = A", title(controls, "key_pref_bind_moveleft"));

        // Zeemote with another movement system: no warning; then choosing tilt with Zeemote on: the warning
        chooseMovementSystem(controls, R.id.virtual_joystick_button);
        click(controls, "key_pref_use_zeemote");
        // The count goes from 0 to 1 only when Tilt is chosen. So the warning shows whichever of
        // the two settings is set last.
        assertEquals(0, ShadowToast.shownToastCount());
        chooseMovementSystem(controls, R.id.tilt_button);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(controls.getString(R.string.zeemote_tilt_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashAndGraphicsSettingsTakeEffect() throws Exception {
        // splash off: the next start goes straight to the menu
        MenusTest.showSplash(true);
        GameSettingsTabActivity general = tab("General", "General");
        click(general, "key_pref_show_splash_screen");
        assertFalse(prefs().getBoolean("key_pref_show_splash_screen", true));
        MenusTest.setStatic(MainMenuActivity.class, "splashShown", false);
        assertNotNull(Robolectric.buildActivity(MainMenuActivity.class).setup().get().findViewById(R.id.play_button));

        // texture filtering Nearest and show FPS: the game view's graphics configuration
        GameSettingsTabActivity graphics = tab("Graphics", "Graphics");
        click(graphics, "key_pref_texture_filtering");
        // Item 0 of the filtering list is Nearest, which the game later reports as textureFilter
        // 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MenusTest.idle();
        click(graphics, "key_pref_show_fps");
        // The game is launched after both taps, so its GameView is built with the new settings.
        // graphicsConfig is private, so it is read by reflection. stop runs in finally, so a
        // failed assertion still ends the game.
        GameHarness game = GameHarness.launch(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL);
        try {
            Field f = GameView.class.getDeclaredField("graphicsConfig");
            f.setAccessible(true);
            GraphicsConfiguration config = (GraphicsConfiguration) f.get(game.view);
            assertEquals(0, config.textureFilter);
            assertTrue(config.showFPS);
        } finally {
            game.stop();
        }
    }
}
