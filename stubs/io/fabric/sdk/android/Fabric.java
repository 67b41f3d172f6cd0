// Stand-in for Fabric's kit starter: there is no crash-report service to start the kits with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
