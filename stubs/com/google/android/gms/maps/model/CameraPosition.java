/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of Google Maps, which works only through Google
 * Play services: where the map's camera points.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
