// Stand-in for Google Analytics' Tracker: keeps its settings, sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    private boolean autoActivityTracking;

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }
}
