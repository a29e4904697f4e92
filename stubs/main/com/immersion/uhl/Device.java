/*
 * Stand-in for the Immersion UHL haptics device: plays each effect of an IVTBuffer as one
 * vibration of the effect's duration on android.os.Vibrator.
 */
package com.immersion.uhl;

import android.content.Context;
import android.os.Vibrator;

public class Device {

    private Vibrator vibrator;

    private Device(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    /**
     * Throws RuntimeException when the context has no vibrator.
     */
    public static Device newDevice(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            throw new RuntimeException("No vibrator");
        }
        return new Device(vibrator);
    }

    /**
     * The vibrator is the only device, index 0; any other index throws RuntimeException.
     */
    public static Device newDevice(Context context, int index) {
        if (index != 0) {
            throw new RuntimeException("No device " + index);
        }
        return newDevice(context);
    }

    public void playIVTEffect(IVTBuffer buffer, int effectIndex) {
        vibrator.vibrate(buffer.getDuration(effectIndex));
    }

    public void stopAllPlayingEffects() {
        vibrator.cancel();
    }

    public void close() {
        vibrator.cancel();
    }
}
