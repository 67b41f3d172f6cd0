// Stand-in for Play services' availability check: the map stand-in is always there, so it answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // No error is ever reported, so none can be resolved by the user.
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
