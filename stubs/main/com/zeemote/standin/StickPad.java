/*
 * Stand-in for the Zeemote controller device and its Bluetooth connection: one pad with a stick
 * and BUTTON_COUNT buttons. connect links it at once (there is nothing to pair); while linked,
 * every stick move and button press or release is sent to the listener, on the calling thread.
 * Tests play the pad with moveStick, press and release. The stick axes run from -AXIS_MAX to
 * AXIS_MAX, x to the right and y downwards.
 */
package com.zeemote.standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class StickPad {

    public static final int AXIS_MAX = 127;
    public static final int BUTTON_COUNT = 4;

    public interface Listener {
        void connectionChanged(boolean connected);

        void stickMoved(int x, int y);

        void buttonChanged(int button, boolean pressed);
    }

    private static Listener listener;
    private static boolean connected;

    private StickPad() {
    }

    public static synchronized void connect(Listener l) {
        listener = l;
        connected = true;
        listener.connectionChanged(true);
    }

    public static synchronized void disconnect() {
        if (connected) {
            connected = false;
            listener.connectionChanged(false);
        }
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    /**
     * The controller menu: shows whether the pad is linked and offers to connect or disconnect it.
     * Must be called on the UI thread after connect.
     */
    public static void showMenu(Activity activity) {
        final boolean linked = isConnected();
        new AlertDialog.Builder(activity)
            .setTitle("Controller")
            .setMessage(linked ? "Controller connected" : "Controller not connected")
            .setPositiveButton(linked ? "Disconnect" : "Connect", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (linked) {
                        disconnect();
                    } else {
                        connect(listener);
                    }
                }
            })
            .setNegativeButton("Close", null)
            .show();
    }

    /**
     * Holds the stick at (x, y), each clamped to the axis range as the stick's rim would; (0, 0)
     * lets it go back to the centre.
     */
    public static synchronized void moveStick(int x, int y) {
        if (connected) {
            listener.stickMoved(clamp(x), clamp(y));
        }
    }

    public static synchronized void press(int button) {
        if (connected) {
            listener.buttonChanged(button, true);
        }
    }

    public static synchronized void release(int button) {
        if (connected) {
            listener.buttonChanged(button, false);
        }
    }

    private static int clamp(int v) {
        return Math.max(-AXIS_MAX, Math.min(AXIS_MAX, v));
    }
}
