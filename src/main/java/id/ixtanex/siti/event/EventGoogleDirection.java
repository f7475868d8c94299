/*
 * Holds one route polyline in a mutable field; the setter replaces it and the getter returns
 * whatever reference was last stored.
 */
package id.ixtanex.siti.event;

import com.google.android.gms.maps.model.PolylineOptions;

public class EventGoogleDirection {

    PolylineOptions polylineDirection;

    public PolylineOptions getPolylineDirection() {
        return polylineDirection;
    }

    public void setPolylineDirection(PolylineOptions polylineDirection) {
        this.polylineDirection = polylineDirection;
    }

}
