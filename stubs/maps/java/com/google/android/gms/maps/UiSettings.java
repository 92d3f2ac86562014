// Stand-in for the Google Maps Android API class UiSettings (no renderer; keeps camera and markers).
// No controls are drawn, so the setters do nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
