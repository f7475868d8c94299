// Stand-in for Google Play services' CameraUpdate: the camera (a target and a zoom) that a change
// made by CameraUpdateFactory moves the in-memory GoogleMap to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    final CameraPosition camera;

    CameraUpdate(LatLng target, float zoom) {
        camera = new CameraPosition(target, zoom);
    }
}
