// Stand-in for the Google Maps Android API class GoogleMap (no renderer; keeps camera and markers).
// Initial camera: target (0,0), zoom 2.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(MapView view) {
        this.view = view;
    }

    /** Moves the camera at once (nothing to animate without a renderer). */
    public void animateCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Accepts a null position without complaint; the real addMarker throws
     * IllegalArgumentException when no position was set.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** No-op: there is no location layer to draw. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Snapshot of the current camera over the view's current size. */
    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, view.getWidth(), view.getHeight());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The markers now on the map, for the host's readers (tests, the start). */
    public List<Marker> getMarkers() {
        return markers;
    }
}
