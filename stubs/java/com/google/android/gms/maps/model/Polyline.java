// Stand-in for Google Play services' Polyline: a line of the in-memory map; remove() takes it off
// its map. Equality is identity.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final Runnable remover;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private boolean removed;

    /** Made by the stand-in GoogleMap; remover takes the line off that map. */
    public Polyline(PolylineOptions options, Runnable remover) {
        this.remover = remover;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    /** Takes the line off its map; a second call does nothing. */
    public void remove() {
        if (!removed) {
            removed = true;
            remover.run();
        }
    }

    /** True once the line was removed or its map cleared. */
    public boolean isRemoved() {
        return removed;
    }

    /** Used by the stand-in GoogleMap.clear(). */
    public void markRemoved() {
        removed = true;
    }
}
