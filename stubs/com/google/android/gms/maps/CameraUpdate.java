/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps, which works only through Google Play
 * services: a camera move that GoogleMap.moveCamera applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
