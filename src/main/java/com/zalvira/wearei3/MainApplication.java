/*
 * Sets up process-wide services when the app starts: a static handle to the application context,
 * Crashlytics crash reporting through Fabric, and a Google Analytics tracker. The tracker is built
 * once and then shared, and getDefaultTracker is synchronized so callers on different threads get
 * the same instance.
 */
package com.zalvira.wearei3;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {

    private Tracker mTracker;
    /**
     * Static so code without a Context can reach it through getMainContext; it stays null until
     * onCreate runs.
     */
    private static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        Fabric.with(this, new Crashlytics());

        ensureTracker();
    }

    public static Context getMainContext() {
        return applicationContext;
    }

    private void ensureTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports(this);
            mTracker = analytics.newTracker(R.xml.analytics);
            mTracker.enableAutoActivityTracking(true);
        }
    }

    synchronized public Tracker getDefaultTracker() {
        ensureTracker();
        return mTracker;
    }
}
