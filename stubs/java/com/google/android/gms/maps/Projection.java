// Stand-in for Google Play services' Projection: Web Mercator between LatLng and screen pixels for
// the in-memory map's camera at the time it was taken (so a round trip through the screen gives
// back the LatLng to within a pixel).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double TILE_SIZE = 256.0;

    private final double worldSize;
    private final double originX;
    private final double originY;

    Projection(CameraPosition camera) {
        worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        originX = mercatorX(camera.target.longitude) * worldSize - GoogleMap.WIDTH / 2.0;
        originY = mercatorY(camera.target.latitude) * worldSize - GoogleMap.HEIGHT / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(mercatorX(location.longitude) * worldSize - originX),
                (int) Math.round(mercatorY(location.latitude) * worldSize - originY));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x + originX) / worldSize;
        double y = (point.y + originY) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y)))),
                x * 360.0 - 180.0);
    }

    /** Longitude as a fraction of the world width, 0 at -180. */
    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world height, 0 at the top. */
    private static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
