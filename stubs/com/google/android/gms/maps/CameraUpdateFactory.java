/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Maps, which works only through Google Play
 * services: builds the camera moves PlaceActivity makes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres the camera on latLng. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }
}
