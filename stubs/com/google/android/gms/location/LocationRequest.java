/*
 * Stand-in for com.google.android.gms.location.LocationRequest of Google's fused location, which works only through
 * Google Play services: how often and how precisely PlaceActivity wants location updates.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    /** The most precise fixes, which FusedLocationProviderClient takes from the GPS provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    long fastestInterval;
    int priority;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The wished time between updates, in milliseconds. */
    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** The shortest time between updates the app can take, in milliseconds. */
    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The Android location provider that serves this priority. */
    String provider() {
        return priority == PRIORITY_HIGH_ACCURACY ? android.location.LocationManager.GPS_PROVIDER
                : android.location.LocationManager.NETWORK_PROVIDER;
    }
}
