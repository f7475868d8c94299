// Stand-in for Google Play services' LocationServices: there is no fused location provider here;
// FusedLocationApi.getLastLocation gives the device's last known location from Android's
// LocationManager (the gps provider's, else the network provider's), or null when neither has one
// or location access is refused.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            try {
                Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                return gps != null ? gps
                        : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                return null;
            }
        }
    };

    private LocationServices() {
    }
}
