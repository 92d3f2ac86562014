// Stand-in for the Google Maps Android API class VisibleRegion (no renderer; keeps camera and markers).
// Only the two corners the callers read.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng farRight;
    public final LatLng nearLeft;

    public VisibleRegion(LatLng farRight, LatLng nearLeft) {
        this.farRight = farRight;
        this.nearLeft = nearLeft;
    }
}
