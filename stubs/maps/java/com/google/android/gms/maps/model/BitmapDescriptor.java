// Stand-in for the Google Maps Android API class BitmapDescriptor (no renderer; keeps camera and markers).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
