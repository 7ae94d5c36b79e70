/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse of Google's fused location, which works only
 * through Google Play services: the answer of a successful SettingsClient.checkLocationSettings.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
