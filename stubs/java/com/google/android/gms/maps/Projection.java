// Stand-in for Google Play services' Projection: Web Mercator between LatLng and screen pixels for
// the in-memory map's camera at the time it was taken. It remembers the exact LatLng behind each
// screen point it hands out, so toScreenLocation followed by fromScreenLocation gives it back.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public final class Projection {

    static final double TILE_SIZE = 256.0;

    private final double worldSize;
    private final double originX;
    private final double originY;
    private final Map<Point, LatLng> handedOut = new HashMap<>();

    Projection(CameraPosition camera, int width, int height) {
        worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        originX = mercatorX(camera.target.longitude) * worldSize - width / 2.0;
        originY = mercatorY(camera.target.latitude) * worldSize - height / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        Point point = new Point(
                (int) Math.round(mercatorX(location.longitude) * worldSize - originX),
                (int) Math.round(mercatorY(location.latitude) * worldSize - originY));
        handedOut.put(new Point(point), location);
        return point;
    }

    public LatLng fromScreenLocation(Point point) {
        LatLng known = handedOut.get(point);
        if (known != null) {
            return known;
        }
        double x = (point.x + originX) / worldSize;
        double y = (point.y + originY) / worldSize;
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
        return new LatLng(latitude, longitude);
    }

    /** Longitude as a fraction of the world width, 0 at -180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world height, 0 at the top. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
