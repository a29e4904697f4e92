package com.zalretra.antigen;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.GameItem;
import com.zalretra.antigen.gameobjects.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * A player's moves for the game tests: touches and keys through GameActivity's handlers, and the
 * few world changes a test makes to reach a kill, a pickup or a death sooner (each made under the
 * world lock, between ticks; the kill, pickup or death itself is the game's own doing).
 */
final class GamePlay {
    private static final int PX = 1 << 16;

    private GamePlay() {
    }

    /** A tap in the middle of the screen. */
    static void touch(GameHarness game) {
        long now = SystemClock.uptimeMillis();
        game.activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 160, 0));
        game.activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, 160, 0));
    }

    /**
     * Touches, and touches again while the game has not taken it (a screen that has just come up
     * clears the input received before it).
     */
    static void touchUntil(GameHarness game, BooleanSupplier taken) throws InterruptedException {
        assertTrue("the touch is taken", GameHarness.waitFor(() -> {
            if (taken.getAsBoolean()) {
                return true;
            }
            touch(game);
            return false;
        }, 30000));
    }

    static void key(GameHarness game, int keyCode, boolean down) {
        KeyEvent event = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
        if (down) {
            game.activity.onKeyDown(keyCode, event);
        } else {
            game.activity.onKeyUp(keyCode, event);
        }
    }

    static void press(GameHarness game, int keyCode) {
        key(game, keyCode, true);
        key(game, keyCode, false);
    }

    /** The text the HUD shows (HUDRenderer's, set by WorldRenderer each frame). */
    static String hudText(GameHarness game) {
        Object renderer = ReflectionHelpers.getField(game.view, "renderer");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "hudRenderer"), "text");
    }

    static GameResources resources(GameHarness game) {
        return ReflectionHelpers.getField(game.view, "gameResources");
    }

    /**
     * Leaves the game and comes back, as when the settings screen opened from its menu closes, and
     * touches to resume the paused game.
     */
    static void leaveAndReturn(GameHarness game) throws InterruptedException {
        game.controller.pause().resume();
        assertTrue(GameHarness.waitFor(() -> game.world().isPaused, 30000));
        touch(game);
        assertTrue(GameHarness.waitFor(() -> !game.world().isPaused, 30000));
    }

    /** Turns the player clockwise with the bound key and waits until the turn is done. */
    static void rotate(GameHarness game) throws InterruptedException {
        Player player = game.world().thisPlayer;
        int from = player.targetRotDirection;
        press(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("rotates", GameHarness.waitFor(
                () -> player.targetRotDirection != from && player.rotDirection == player.targetRotDirection, 30000));
    }

    static void locked(GameHarness game, Runnable change) {
        World world = game.world();
        world.getLock();
        try {
            change.run();
        } finally {
            world.releaseLock();
        }
    }

    /** Waits for a live enemy the player is not linked to. */
    static Enemy enemy(GameHarness game) throws InterruptedException {
        Enemy[] found = new Enemy[1];
        assertTrue("an enemy spawns", GameHarness.waitFor(() -> {
            World world = game.world();
            for (Enemy e : world.enemies) {
                if (e != null && e.isActive && e.isAlive && !e.connected && !e.isBossEnemy) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        }, 30000));
        return found[0];
    }

    /** Puts the player's connector on the enemy's, turned to match it: the game links them. */
    static void lineUp(GameHarness game, Enemy enemy) {
        locked(game, () -> {
            Player player = game.world().thisPlayer;
            double toPlayer = Math.toRadians(enemy.rotation + 90);
            int rot = enemy.rotation - (enemy.connectorType - 1) * 90;
            player.rotDirection = rot;
            player.targetRotDirection = rot;
            player.x = enemy.x + (int) (Math.cos(toPlayer) * 24 * PX);
            player.y = enemy.y + (int) (Math.sin(toPlayer) * 24 * PX);
        });
    }

    /** Kills an enemy the way a player does, by linking to it, and waits until it is dead. */
    static void kill(GameHarness game, Enemy enemy) throws InterruptedException {
        assertTrue(GameHarness.waitFor(() -> !game.world().thisPlayer.connected, 30000));
        lineUp(game, enemy);
        assertTrue("the linked enemy dies", GameHarness.waitFor(() -> !enemy.isAlive, 30000));
    }

    /** Moves the enemy just past the left edge: the game counts the miss and hurts the player. */
    static void miss(GameHarness game, Enemy enemy) {
        locked(game, () -> enemy.x = game.world().leftx - 25 * PX);
    }

    /** Lowers the player's hp to 1 and lets an enemy through. */
    static void die(GameHarness game) throws InterruptedException {
        Enemy enemy = enemy(game);
        locked(game, () -> game.world().thisPlayer.hp = 1);
        miss(game, enemy);
        assertTrue("the player dies", GameHarness.waitFor(() -> !game.world().thisPlayer.isAlive, 30000));
    }

    /**
     * Moves the player away from the right edge, where items come in, and lowers its hp below a
     * fifth, so the game sends the pity vitamin; waits for a vitamin that spawns after that and
     * returns it.
     */
    static GameItem vitamin(GameHarness game) throws InterruptedException {
        key(game, KeyEvent.KEYCODE_A, true);
        assertTrue("moves left", GameHarness.waitFor(() -> game.world().thisPlayer.x < 200 * PX, 30000));
        key(game, KeyEvent.KEYCODE_A, false);
        List<GameItem> before = new ArrayList<>();
        locked(game, () -> {
            Collections.addAll(before, game.world().items);
            game.world().thisPlayer.hp = game.world().thisPlayer.maxHp / 10;
        });
        GameItem[] found = new GameItem[1];
        assertTrue("a vitamin spawns", GameHarness.waitFor(() -> {
            for (GameItem item : game.world().items) {
                if (item != null && item.isActive && item.type == GameItem.TYPE_VITAMIN && !before.contains(item)) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        }, 30000));
        return found[0];
    }

    /** Steers the player with the bound movement keys (W S D A) until the item is picked up. */
    static void steerTo(GameHarness game, GameItem item) throws InterruptedException {
        int[] held = { 0, 0 };
        assertTrue("the player reaches the item", GameHarness.waitFor(() -> {
            if (!item.isActive) {
                return true;
            }
            Player player = game.world().thisPlayer;
            hold(game, held, 0, direction(item.x - player.x, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_A));
            hold(game, held, 1, direction(item.y - player.y, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_W));
            return false;
        }, 30000));
        hold(game, held, 0, 0);
        hold(game, held, 1, 0);
    }

    private static int direction(int distance, int plusKey, int minusKey) {
        return distance > 16 * PX ? plusKey : distance < -16 * PX ? minusKey : 0;
    }

    private static void hold(GameHarness game, int[] held, int axis, int keyCode) {
        if (held[axis] != keyCode) {
            if (held[axis] != 0) {
                key(game, held[axis], false);
            }
            if (keyCode != 0) {
                key(game, keyCode, true);
            }
            held[axis] = keyCode;
        }
    }
}
