// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
