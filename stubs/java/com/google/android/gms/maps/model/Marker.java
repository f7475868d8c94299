// Stand-in for Google Play services' Marker: a marker of the in-memory map (position, title, icon,
// tag, visibility); remove() takes it off its map. Equality is identity.
package com.google.android.gms.maps.model;

public final class Marker {

    private final Runnable remover;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private Object tag;
    private boolean visible = true;
    private boolean removed;

    /** Made by the stand-in GoogleMap; remover takes the marker off that map. */
    public Marker(MarkerOptions options, Runnable remover) {
        this.remover = remover;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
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
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the marker off its map; a second call does nothing. */
    public void remove() {
        if (!removed) {
            removed = true;
            remover.run();
        }
    }

    /** True once the marker was removed or its map cleared. */
    public boolean isRemoved() {
        return removed;
    }

    /** Used by the stand-in GoogleMap.clear(). */
    public void markRemoved() {
        removed = true;
    }
}
