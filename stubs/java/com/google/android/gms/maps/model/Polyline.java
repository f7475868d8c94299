// Stand-in for Google Play services' Polyline: a line of the in-memory map; remove() takes it off
// its map's list. Equality is identity.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<Polyline> map;
    private final List<LatLng> points;

    /** Made by the stand-in GoogleMap, which adds it to map, its list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.points));
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** Takes the line off its map (nothing when it is already off). */
    public void remove() {
        map.remove(this);
    }
}
