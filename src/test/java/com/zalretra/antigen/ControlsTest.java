package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.Button;

import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.zeemote.PollingController;
import com.zalretra.zeemote.ZeemoteManager;
import com.zeemote.standin.StickPad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** The first-run movement system choice and every way to steer the player. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** One reference pixel in the world's 16.16 fixed point. */
    private static final int PX = 65536;

    private GameHarness game;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /** With no movement system stored the dialog asks for one, stores it and starts the game. */
    @Test
    public void firstRunAsksForTheMovementSystemAndStartsTheGame() throws Exception {
        game = GameHarness.launch(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL);
        MovementSystemDialog dialog = (MovementSystemDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(game.thread().isAlive());

        ((Button) dialog.findViewById(R.id.anywhere_joystick_button)).performClick();
        GameHarness.idle();
        game.startGpu();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(game.activity)
                .getInt(game.activity.getString(R.string.key_pref_movement_system), -1));
        assertTrue(game.waitForState(4, 60000));
        assertEquals(1, game.world().moveSystem);
    }

    /**
     * One finger on the virtual joystick (its centre is at 85,235 on the 480x320 surface)
     * moves the player while a second one presses rotate CW (the top of the 120 px right column),
     * and a finger dragged off the joystick lets go of it; then, with the anywhere joystick, a touch resumes the paused game, a drag moves and a
     * cancelled gesture lets go.
     */
    @Test
    public void touchesMoveAndRotateThePlayer() throws Exception {
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 0);
        Player player = runningPlayer();
        World world = game.world();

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

        touch(MotionEvent.ACTION_DOWN, 125, 235);
        assertTrue("joystick held", GameHarness.waitFor(() -> game.thread().humanInput.controlVelocity > 0, 30000));
        touch(MotionEvent.ACTION_MOVE, 250, 100);
        touch(MotionEvent.ACTION_UP, 250, 100);
        assertTrue("dragged off", GameHarness.waitFor(() -> game.thread().humanInput.controlVelocity == 0, 30000));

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
        touch(MotionEvent.ACTION_CANCEL, 200, 150);
        assertTrue("cancelled", GameHarness.waitFor(() -> game.thread().humanInput.controlVelocity == 0, 30000));
    }

    /**
     * A reading tilted along the device's y axis moves the player up; after the HUD's
     * recalibrate button (30..180, 260..300) the same reading is the new zero and the player stops.
     */
    @Test
    public void tiltMovesThePlayerAndRecalibrateMakesItTheZero() throws Exception {
        Sensor accelerometer = addAccelerometer();
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 2);
        Player player = runningPlayer();
        HumanInputSource input = game.thread().humanInput;
        SensorManager sensors = (SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE);

        int y0 = player.y;
        tilt(sensors, accelerometer, 0f, 1.5f);
        assertTrue("tilt up", GameHarness.waitFor(() -> player.y < y0 - PX * 20, 30000));

        touch(MotionEvent.ACTION_DOWN, 100, 280);
        touch(MotionEvent.ACTION_UP, 100, 280);
        tilt(sensors, accelerometer, 0f, 1.5f);
        assertTrue("recalibrated", GameHarness.waitFor(() -> input.controlVelocity == 0, 30000));
        assertEquals(0, game.world().virtualJoyDistance);
    }

    /**
     * Tilt follows the screen: on a display turned 90 degrees (a phone held in landscape) a
     * reading along the device's x axis is the screen's y axis and moves the player up.
     */
    @Test
    public void tiltFollowsTheDisplayRotation() throws Exception {
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Sensor accelerometer = addAccelerometer();
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 2);
        Player player = runningPlayer();
        int x0 = player.x;
        int y0 = player.y;

        tilt((SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE), accelerometer, 1.5f, 0f);
        assertTrue(GameHarness.waitFor(() -> player.y < y0 - PX * 20, 30000));
        assertTrue(Math.abs(player.x - x0) < PX * 2);
    }

    /**
     * A trackball move that carries one older sample in its history moves the player by
     * both samples (a trackball tick of 1/6 is 10 reference pixels).
     */
    @Test
    public void trackballMovesWithItsHistoryMoveThePlayer() throws Exception {
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 3);
        Player player = runningPlayer();
        int x0 = player.x;
        int y0 = player.y;

        long now = SystemClock.uptimeMillis();
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0.1f, -0.05f, 0);
        move.addBatch(now + 10, 0.2f, -0.1f, 1f, 1f, 0);
        assertTrue(game.activity.onTrackballEvent(move));

        assertTrue(GameHarness.waitFor(() -> player.x == x0 + PX * 18 && player.y == y0 - PX * 9, 30000));
    }

    /** The default bindings: W and D held move up and right; DPAD right and left rotate. */
    @Test
    public void boundKeysMoveAndRotateThePlayer() throws Exception {
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 0);
        Player player = runningPlayer();
        int x0 = player.x;
        int y0 = player.y;

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D);
        assertTrue("up and right", GameHarness.waitFor(
                () -> player.x > x0 + PX * 20 && player.y < y0 - PX * 20, 30000));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D);
        assertTrue("stopped", GameHarness.waitFor(() -> game.thread().humanInput.controlVelocity == 0, 30000));

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("rotate CW", GameHarness.waitFor(() -> player.rotDirection == 90, 30000));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue("rotate CCW", GameHarness.waitFor(() -> player.rotDirection == 0, 30000));
    }

    /**
     * With "use Zeemote" on the game connects; the stick moves the player, button 0
     * rotates CW and 1 CCW; the in-game Controller item shows the controller menu; the setting
     * turned off while paused disconnects, on again connects, and leaving the game disconnects.
     */
    @Test
    public void gameControllerMovesAndRotatesThePlayer() throws Exception {
        ZeemoteManager.disconnect();
        PollingController pad = ZeemoteManager.getController();
        String useZeemote = RuntimeEnvironment.getApplication().getString(R.string.key_pref_use_zeemote);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(useZeemote, true).commit();
        game = GameHarness.start(GameActivity.MODE_SURVIVOR, GameActivity.DIFFICULTY_NORMAL, 0);
        assertTrue(pad.isConnected());
        Player player = runningPlayer();
        int x0 = player.x;

        StickPad.moveStick(127, 0);
        assertTrue("stick right", GameHarness.waitFor(() -> player.x > x0 + PX * 20, 30000));
        StickPad.moveStick(0, 0);
        assertTrue("centred", GameHarness.waitFor(() -> game.thread().humanInput.controlVelocity == 0, 30000));
        StickPad.press(0);
        assertTrue("button 0", GameHarness.waitFor(() -> player.rotDirection == 90, 30000));
        StickPad.release(0);
        StickPad.press(1);
        assertTrue("button 1", GameHarness.waitFor(() -> player.rotDirection == 0, 30000));
        StickPad.release(1);
        StickPad.moveStick(127, 0);
        assertTrue(GameHarness.waitFor(() -> game.thread().humanInput.controlVelocity > 0, 30000));

        RoboMenu menu = new RoboMenu(game.activity);
        game.activity.onCreateOptionsMenu(menu);
        game.activity.onPrepareOptionsMenu(menu);
        MenuItem controller = menu.findItem(Menu.FIRST + 3);
        assertEquals("Controller", controller.getTitle());
        game.activity.onOptionsItemSelected(controller);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        PreferenceManager.getDefaultSharedPreferences(game.activity).edit().putBoolean(useZeemote, false).commit();
        game.controller.pause().resume();
        assertFalse("setting off", pad.isConnected());
        assertTrue("a held stick lets go", GameHarness.waitFor(() -> game.thread().humanInput.controlVelocity == 0, 30000));
        PreferenceManager.getDefaultSharedPreferences(game.activity).edit().putBoolean(useZeemote, true).commit();
        game.controller.pause().resume();
        assertTrue("setting on", pad.isConnected());

        game.stop();
        game = null;
        assertTrue("left the game", GameHarness.waitFor(() -> !pad.isConnected(), 30000));
    }

    /** Waits for the running game and keeps enemies away, so that only the input moves the player. */
    private Player runningPlayer() throws InterruptedException {
        assertTrue(game.waitForState(4, 60000));
        game.world().maxSpawnedEnemies = 0;
        return game.world().thisPlayer;
    }

    /** The device's accelerometer, for GameActivity to register with. */
    private static Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        return accelerometer;
    }

    private void key(int action, int keyCode) {
        KeyEvent event = new KeyEvent(action, keyCode);
        if (action == KeyEvent.ACTION_DOWN) {
            assertTrue(game.activity.onKeyDown(keyCode, event));
        } else {
            assertTrue(game.activity.onKeyUp(keyCode, event));
        }
    }

    /** An accelerometer reading along the device's x and y axes, to the registered listeners. */
    private static void tilt(SensorManager sensors, Sensor accelerometer, float x, float y) {
        Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, 9.8f}).build());
    }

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
