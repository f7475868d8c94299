// Stand-in for Google Play services' FusedLocationProviderApi: only getLastLocation, answered from
// Android's LocationManager (see LocationServices).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);
}
