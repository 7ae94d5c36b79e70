/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google's fused location, which works only through
 * Google Play services: hands out the location and settings clients, both backed by Android's LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
