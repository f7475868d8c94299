// Stand-in for Google Play services' (legacy Places) Place: what GeoDataApi.getPlaceById gives
// for a place id.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
