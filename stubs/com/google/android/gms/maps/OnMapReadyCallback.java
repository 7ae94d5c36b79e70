/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Maps, which works only through Google Play
 * services: told when SupportMapFragment's map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
