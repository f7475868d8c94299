// Stand-in for Google Play services' MapFragment (a framework fragment): there is no map renderer
// here, so its view is an empty View and its map is the in-memory GoogleMap stand-in, handed to
// every getMapAsync callback (at once when the fragment has been created, otherwise posted on the
// main looper once it is). Works when added in code or declared in a layout.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public MapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (map == null) {
            map = new GoogleMap();
        }
        if (!waiting.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliverWaiting();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null && waiting.isEmpty()) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }

    private void deliverWaiting() {
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }
}
