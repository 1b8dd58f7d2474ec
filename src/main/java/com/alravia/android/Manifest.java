/*
 * Holds the app's own permission name as a string constant.
 */
package com.alravia.android;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.alravia.android.permission.MAPS_RECEIVE";
    }
}
