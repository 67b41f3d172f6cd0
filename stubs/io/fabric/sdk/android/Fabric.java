// Stand-in for Fabric's kit starter: starts each crash-report kit it is given.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            if (kit instanceof Crashlytics) ((Crashlytics) kit).start();
        }
        return new Fabric();
    }
}
