package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.Button;

import com.zalretra.antigen.gameobjects.Player;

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

    /**
     * Job 9: one finger on the virtual joystick (its centre is at 85,235 on the 480x320 surface)
     * moves the player while a second one presses rotate CW (the top of the 120 px right column);
     * then, with the anywhere joystick, a touch resumes the paused game (job 8) and a drag moves.
     */
    @Test
    public void touchesMoveAndRotateThePlayer() throws Exception {
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 0);
        assertTrue(game.waitForState(4, 60000));
        World world = game.world();
        Player player = world.thisPlayer;

        int x0 = player.x;
        touch(MotionEvent.ACTION_DOWN, 125, 235);
        assertTrue("joystick right", GameHarness.waitFor(() -> player.x > x0 + PX * 20, 30000));

        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 125, 235, 440, 40);
        assertTrue("rotate CW", GameHarness.waitFor(() -> player.rotDirection == 90, 30000));

        int y1 = player.y;
        touch(MotionEvent.ACTION_MOVE, 85, 275, 440, 40);
        assertTrue("joystick down", GameHarness.waitFor(() -> player.y > y1 + PX * 20, 30000));
        assertEquals(90, player.targetRotDirection);

        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 85, 275, 440, 40);
        touch(MotionEvent.ACTION_UP, 85, 275);
        assertTrue("released", GameHarness.waitFor(() -> game.thread().humanInput.controlVelocity == 0, 30000));

        PreferenceManager.getDefaultSharedPreferences(game.activity).edit()
                .putInt(game.activity.getString(R.string.key_pref_movement_system), 1).commit();
        game.controller.pause().resume();
        assertTrue("paused", GameHarness.waitFor(() -> world.isPaused, 30000));
        touch(MotionEvent.ACTION_DOWN, 300, 100);
        touch(MotionEvent.ACTION_UP, 300, 100);
        assertTrue("resumed by a touch", GameHarness.waitFor(() -> !world.isPaused, 30000));

        int y2 = player.y;
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 150);
        assertTrue("anywhere joystick up", GameHarness.waitFor(() -> player.y < y2 - PX * 20, 30000));
    }

    /** One reference pixel in the world's 16.16 fixed point. */
    private static final int PX = 65536;

    /** A touch event with pointer ids 0, 1, ... at the given x,y pairs, through GameActivity.onTouchEvent. */
    private void touch(int action, int... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        game.activity.onTouchEvent(event);
        event.recycle();
    }
}
