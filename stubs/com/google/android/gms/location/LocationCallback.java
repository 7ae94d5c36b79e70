/*
 * Stand-in for com.google.android.gms.location.LocationCallback of Google's fused location, which works only through
 * Google Play services: receives the updates FusedLocationProviderClient.requestLocationUpdates asked for.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult locationResult);
}
