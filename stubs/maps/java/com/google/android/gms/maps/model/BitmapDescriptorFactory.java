// Stand-in for the Google Maps Android API class BitmapDescriptorFactory (no renderer; keeps camera and markers).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Never checks the id or map initialisation; the real factory fails when Maps is not yet
     * initialised.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
