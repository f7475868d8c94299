// Stand-in for Google Play services' legacy Places API (not served any more): GeoDataApi
// .getPlaceById asks the Google web API stand-in for the place details
// (GET <google_api_base_url>maps/api/place/details/json?placeid=<id>, the base taken from the
// app's string resource google_api_base_url) on a background thread once a result callback is
// set, and delivers a PlaceBuffer on the main looper; any failure gives a non-success status.
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {

    private static final String TAG = "PlacesStandIn";

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client,
                                                       final String... placeIds) {
            final String base = googleApiBase(client.getContext());
            return new PendingResult<PlaceBuffer>() {
                @Override
                public void setResultCallback(final ResultCallback<? super PlaceBuffer> callback) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final PlaceBuffer buffer = lookUp(base, placeIds);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(buffer);
                                }
                            });
                        }
                    }, "places-stand-in").start();
                }
            };
        }
    };

    private Places() {
    }

    private static String googleApiBase(Context context) {
        int id = context.getResources().getIdentifier("google_api_base_url", "string",
                context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    private static PlaceBuffer lookUp(String base, String[] placeIds) {
        if (base == null) {
            return failure("no google_api_base_url string resource");
        }
        List<Place> found = new ArrayList<>();
        try {
            for (String placeId : placeIds) {
                JSONObject reply = new JSONObject(get(base + "maps/api/place/details/json?placeid="
                        + URLEncoder.encode(placeId, "UTF-8")));
                String status = reply.optString("status");
                if (!"OK".equals(status)) {
                    return failure("place details status " + status + " for " + placeId);
                }
                JSONObject result = reply.getJSONObject("result");
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                found.add(new FoundPlace(result.optString("place_id", placeId),
                        result.optString("name"), result.optString("formatted_address"),
                        new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
            }
        } catch (Exception e) {
            Log.w(TAG, "place details lookup failed", e);
            return failure(e.toString());
        }
        return new PlaceBuffer(new Status(Status.SUCCESS_CODE, null), found);
    }

    private static PlaceBuffer failure(String message) {
        return new PlaceBuffer(new Status(Status.ERROR_CODE, message),
                Collections.<Place>emptyList());
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
                return new String(out.toByteArray(), "UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static final class FoundPlace implements Place {
        private final String id;
        private final String name;
        private final String address;
        private final LatLng latLng;

        FoundPlace(String id, String name, String address, LatLng latLng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String toString() {
            return "Place{" + id + ", " + name + ", " + latLng + "}";
        }
    }
}
