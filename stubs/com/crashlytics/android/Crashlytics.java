// Stand-in for Crashlytics' crash-report kit: logs uncaught crashes, then hands them on.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static boolean started;

    public synchronized void start() {
        if (started) return;
        started = true;
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("Crashlytics", "Crash in " + t.getName(), e);
            if (next != null) next.uncaughtException(t, e);
        });
    }
}
