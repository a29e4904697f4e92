package com.zalretra.antigen;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.zalretra.standin.GpuStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts GameActivity as PlayActivity does (Mode and Difficulty extras) and runs its view's renderer
 * on the GPU stand-in, so that the game thread ticks.
 */
final class GameHarness {
    final ActivityController<GameActivity> controller;
    final GameActivity activity;
    final GameView view;
    GpuStandIn gpu;

    private GameHarness(ActivityController<GameActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Stores the movement system (as the first-run dialog would) and starts the game. */
    static GameHarness start(String mode, String difficulty, int movementSystem) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("key_pref_movement_system", movementSystem).commit();
        GameHarness game = launch(mode, difficulty);
        game.startGpu();
        return game;
    }

    /** Creates, starts and resumes GameActivity with the extras PlayActivity gives, without a GPU yet. */
    static GameHarness launch(String mode, String difficulty) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.INTENT_EXTRA_KEY_MODE, mode)
                .putExtra(GameActivity.INTENT_EXTRA_KEY_DIFFICULTY, difficulty);
        return new GameHarness(Robolectric.buildActivity(GameActivity.class, intent).setup());
    }

    void startGpu() throws Exception {
        gpu = GpuStandIn.start(view, 480, 320);
    }

    /** The thread GameActivity got from the view (view.getThread() would replace it while it is not yet running). */
    GameThread thread() {
        return ReflectionHelpers.getField(view, "thread");
    }

    World world() {
        return thread().getWorld();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper every 20 ms until the condition holds; false after timeoutMs. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /** Waits until the game is in the given state (GameConstants: 4 running, 6 results, ...). */
    boolean waitForState(int state, long timeoutMs) throws InterruptedException {
        return waitFor(() -> world().gameState == state, timeoutMs);
    }

    void stop() throws Exception {
        if (gpu != null) {
            gpu.stop();
        }
        if (!activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }
}
