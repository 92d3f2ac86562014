// Stand-in for the Google Maps Android API interface OnMapReadyCallback (no renderer; keeps camera and markers).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
