// Stand-in for Google Play services' CameraUpdate: a camera change made by CameraUpdateFactory and
// applied by the in-memory GoogleMap (to a point and zoom, or to fit a bounds box).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height,
                         int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    static CameraUpdate toPoint(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom, null, 0, 0, 0);
    }

    /** width/height 0 means "the map's own size". */
    static CameraUpdate toBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, 0, bounds, width, height, padding);
    }

    /** The camera after this update, for a map of the given size in pixels. */
    CameraPosition apply(int mapWidth, int mapHeight) {
        if (bounds == null) {
            return new CameraPosition(target, clampZoom(zoom));
        }
        int w = (width > 0 ? width : mapWidth) - 2 * padding;
        int h = (height > 0 ? height : mapHeight) - 2 * padding;
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = Projection.mercatorY(bounds.southwest.latitude)
                - Projection.mercatorY(bounds.northeast.latitude);
        double zoomFit = Math.min(fitZoom(Math.max(w, 1), lngFraction),
                fitZoom(Math.max(h, 1), latFraction));
        return new CameraPosition(bounds.getCenter(), clampZoom((float) zoomFit));
    }

    private static double fitZoom(int pixels, double worldFraction) {
        if (worldFraction <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(pixels / (Projection.TILE_SIZE * worldFraction)) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
