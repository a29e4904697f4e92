package com.zalretra.zeemote;

import android.app.Activity;

import com.zeemote.standin.StickPad;

/**
 * Connects the game controller and keeps its PollingController up to date. There is one
 * controller, and getController returns it whether or not it is connected yet.
 */
public final class ZeemoteManager {

    private static final PollingController controller =
        new PollingController(StickPad.BUTTON_COUNT, StickPad.AXIS_MAX, StickPad.AXIS_MAX);

    private static final StickPad.Listener listener = new StickPad.Listener() {
        public void connectionChanged(boolean connected) {
            controller.setConnected(connected);
        }

        public void stickMoved(int x, int y) {
            controller.setStick(x, y);
        }

        public void buttonChanged(int button, boolean pressed) {
            controller.setButton(button, pressed);
        }
    };

    // kept for the controller menu until disconnect
    private static volatile Activity activity;

    private ZeemoteManager() {
    }

    /**
     * Runs on the UI thread.
     */
    public static void connect(Activity a) {
        activity = a;
        StickPad.connect(listener);
    }

    /**
     * May run on any thread.
     */
    public static void disconnect() {
        StickPad.disconnect();
        activity = null;
    }

    public static void showMenu() {
        Activity a = activity;
        if (a != null) {
            StickPad.showMenu(a);
        }
    }

    public static PollingController getController() {
        return controller;
    }
}
