// Stand-in for Google Play services' OnMapReadyCallback: receives the in-memory GoogleMap from
// MapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
