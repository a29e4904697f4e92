package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 and 9-13: the first-run movement system choice and every way to steer the player. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private GameHarness game;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /** Job 4: with no movement system stored the dialog asks for one, stores it and starts the game. */
    @Test
    public void firstRunAsksForTheMovementSystemAndStartsTheGame() throws Exception {
        game = GameHarness.launch(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL);
        MovementSystemDialog dialog = (MovementSystemDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(!game.thread().isAlive());

        ((Button) dialog.findViewById(R.id.anywhere_joystick_button)).performClick();
        GameHarness.idle();
        game.startGpu();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(game.activity)
                .getInt(game.activity.getString(R.string.key_pref_movement_system), -1));
        assertTrue(game.waitForState(4, 60000));
        assertEquals(1, game.world().moveSystem);
    }
}
