// Stand-in for Google Play services' (legacy Places) PlaceBuffer: the place found by
// GeoDataApi.getPlaceById, or none with a failure status; release() empties it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class PlaceBuffer {

    private final Status status;
    private final List<Place> places = new ArrayList<>();

    /** A successful buffer holding place, or a failed empty one when place is null. */
    PlaceBuffer(Place place) {
        status = new Status(place != null);
        if (place != null) {
            places.add(place);
        }
    }

    public Status getStatus() {
        return status;
    }

    public Place get(int index) {
        return places.get(index);
    }

    public void release() {
        places.clear();
    }
}
