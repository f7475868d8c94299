// Stand-in for Google Play services' CameraUpdateFactory: the camera changes the app asks for
// (a point and zoom; a bounds box, which puts the camera on the box's centre at a zoom that fits it).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.toPoint(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.toBounds(bounds, 0, 0, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height,
                                               int padding) {
        return CameraUpdate.toBounds(bounds, width, height, padding);
    }
}
