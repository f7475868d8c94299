// Stand-in for Google Play services' CameraUpdateFactory: the camera changes the app asks for
// (a point and zoom; a bounds box, which puts the camera on the box's centre at the zoom where the
// box's larger side in degrees fits the area's smaller side in pixels, less padding).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** Fits the bounds in the whole map view. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, GoogleMap.WIDTH, GoogleMap.HEIGHT, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height,
                                               int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        int pixels = Math.max(1, Math.min(width, height) - 2 * padding);
        double zoom = span <= 0 ? CameraUpdate.MAX_ZOOM
                : Math.log(pixels * 360.0 / (Projection.TILE_SIZE * span)) / Math.log(2);
        return new CameraUpdate(bounds.getCenter(), (float) zoom);
    }
}
