// Stand-in for Google Play services' CameraPosition: where the in-memory map camera looks
// (target and zoom; no tilt or bearing here).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
