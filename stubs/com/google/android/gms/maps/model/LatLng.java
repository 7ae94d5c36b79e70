/*
 * Stand-in for com.google.android.gms.maps.model.LatLng of Google Maps, which works only through Google Play
 * services: a point in degrees, the latitude held within -90..90 and the longitude outside -180..180 wrapped into it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (longitude >= -180.0 && longitude <= 180.0) ? longitude
                : ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
