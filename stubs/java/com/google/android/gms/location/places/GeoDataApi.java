// Stand-in for Google Play services' (legacy Places) GeoDataApi: only getPlaceById, for one place
// id (see Places).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface GeoDataApi {
    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String placeId);
}
