package com.zalretra.antigen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemVibrator;

/**
 * Robolectric's system vibrator, registered in robolectric.properties, that also keeps the length
 * of every vibration in order (its own keeps the last alone, which a later effect may replace
 * before a test looks).
 */
@Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
public class RecordingVibratorShadow extends ShadowSystemVibrator {
    static final List<Long> lengths = new CopyOnWriteArrayList<Long>();

    @Implementation(minSdk = 31)
    @Override
    protected void vibrate(int uid, String opPkg, @ClassName("android.os.VibrationEffect") Object effect,
            String reason, @ClassName("android.os.VibrationAttributes") Object attributes) {
        super.vibrate(uid, opPkg, effect, reason, attributes);
        lengths.add(getMilliseconds());
    }
}
