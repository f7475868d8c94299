// Stand-in for Google Play services' Marker: a marker of the in-memory map (position, title,
// icon); remove() takes it off its map's list. Nothing is drawn here and nobody reads a tag back,
// so setVisible and setTag are accepted and ignored. Equality is identity.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final String title;
    private final BitmapDescriptor icon;
    private LatLng position;

    /** Made by the stand-in GoogleMap, which adds it to map, its list of markers. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    /** The icon given in the MarkerOptions (null for the default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setTag(Object tag) {
    }

    public void setVisible(boolean visible) {
    }

    /** Takes the marker off its map (nothing when it is already off). */
    public void remove() {
        map.remove(this);
    }
}
