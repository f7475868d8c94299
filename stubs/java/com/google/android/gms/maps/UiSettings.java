// Stand-in for Google Play services' UiSettings: there are no on-map controls here, so the flags
// the app sets are accepted and ignored.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
