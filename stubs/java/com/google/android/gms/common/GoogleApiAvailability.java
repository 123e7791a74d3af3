// Stand-in for Play services (com.google.android.gms.common): the real library needs the Play
// services app, which no machine here has. It answers SERVICE_MISSING unless a test says otherwise.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static volatile int status = ConnectionResult.SERVICE_MISSING;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** What the next checks answer; for tests. */
    public static void setStatus(int connectionResult) {
        status = connectionResult;
    }

    /**
     * Ignores the context and answers the status last set; the library checks the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
