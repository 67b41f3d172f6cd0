// Stand-in for Crashlytics' crash-report kit: a plain kit that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
