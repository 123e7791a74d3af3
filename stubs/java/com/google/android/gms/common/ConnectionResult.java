// Stand-in for Play services (com.google.android.gms.common): the real library needs the Play
// services app, which no machine here has.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
