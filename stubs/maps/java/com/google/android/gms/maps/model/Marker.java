// Stand-in for the Google Maps Android API class Marker (no renderer; keeps camera and markers).
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
