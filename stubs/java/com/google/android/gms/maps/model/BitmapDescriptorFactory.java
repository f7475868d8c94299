// Stand-in for Google Play services' BitmapDescriptorFactory: only fromResource, which records
// the resource id (there is no renderer to load the picture).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
