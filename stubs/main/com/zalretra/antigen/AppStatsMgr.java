/*
 * Stand-in for the analytics service: logs the session start/stop and each event, and keeps the
 * recorded event names in events (in order) for tests to read.
 */
package com.zalretra.antigen;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppStatsMgr {

    private static final String TAG = "AppStatsMgr";

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private AppStatsMgr() {
    }

    public static void start(Context context) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void stop(Context context) {
        Log.i(TAG, "session stop: " + context.getClass().getSimpleName());
    }

    public static void doEvent(Context context, String event) {
        Log.i(TAG, "event: " + event);
        events.add(event);
    }
}
