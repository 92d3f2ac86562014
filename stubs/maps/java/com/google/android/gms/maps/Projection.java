// Stand-in for the Google Maps Android API class Projection (no renderer; keeps camera and markers).
// Web Mercator over a world of 256 * 2^zoom pixels, with the camera target at the view's centre
// (width / 2, height / 2). A 0x0 view has only one point, which maps to the target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final LatLng target;
    private final double worldSize;
    private final int width, height;
    private final double centreX, centreY;

    /**
     * Tilt and bearing play no part here; the real projection accounts for both when the camera is
     * tilted or rotated.
     */
    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.worldSize = 256 * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
        this.centreX = worldX(target);
        this.centreY = worldY(target);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(width, 0)),
                fromScreenLocation(new Point(0, height)));
    }

    public Point toScreenLocation(LatLng latLng) {
        double x = worldX(latLng) - centreX + width / 2;
        double y = worldY(latLng) - centreY + height / 2;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        int dx = point.x - width / 2;
        int dy = point.y - height / 2;
        if (dx == 0 && dy == 0) {
            return target;
        }
        double lng = (centreX + dx) / worldSize * 360 - 180;
        lng = ((lng + 180) % 360 + 360) % 360 - 180;
        double n = Math.PI * (1 - 2 * (centreY + dy) / worldSize);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), lng);
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.min(Math.max(sin, -0.9999), 0.9999);
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
