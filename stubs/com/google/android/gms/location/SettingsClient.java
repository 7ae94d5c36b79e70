/*
 * Stand-in for com.google.android.gms.location.SettingsClient of Google's fused location, which works only through
 * Google Play services. It asks Android's own LocationManager: the settings satisfy a request when the provider that
 * serves its priority is enabled; otherwise the task fails.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (LocationRequest locationRequest : request.locationRequests) {
            String provider = locationRequest.provider();
            if (!locationManager.isProviderEnabled(provider)) {
                return Tasks.forException(new IllegalStateException("location provider " + provider + " is off"));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
