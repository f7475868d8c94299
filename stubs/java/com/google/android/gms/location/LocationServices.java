// Stand-in for Google Play services' LocationServices: there is no fused location provider here;
// FusedLocationApi.getLastLocation gives the device's last known location from Android's
// LocationManager (the newest, then most accurate, of the gps / network / fused providers' last
// fixes), or null when none has one or location access is refused.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            Location best = null;
            for (String provider : PROVIDERS) {
                Location fix;
                try {
                    fix = manager.getLastKnownLocation(provider);
                } catch (SecurityException | IllegalArgumentException e) {
                    continue;
                }
                if (fix != null && (best == null || isBetter(fix, best))) {
                    best = fix;
                }
            }
            return best;
        }
    };

    private LocationServices() {
    }

    private static boolean isBetter(Location candidate, Location current) {
        if (candidate.getTime() != current.getTime()) {
            return candidate.getTime() > current.getTime();
        }
        if (!candidate.hasAccuracy()) {
            return false;
        }
        return !current.hasAccuracy() || candidate.getAccuracy() < current.getAccuracy();
    }
}
