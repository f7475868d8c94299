// Stand-in for Google Play services' legacy Places API (not served any more): GeoDataApi
// .getPlaceById asks the Google web API stand-in for the place details
// (GET <google_api_base_url>maps/api/place/details/json?placeid=<id>, the base taken from the
// app's string resource google_api_base_url) with OkHttp in the background once a result callback
// is set, and delivers a PlaceBuffer on the main looper; any failure gives a non-success status.
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Places {

    private static final String TAG = "PlacesStandIn";
    private static final OkHttpClient HTTP = new OkHttpClient();

    public static final Api GEO_DATA_API = new Api();

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client,
                                                       final String placeId) {
            final HttpUrl url = detailsUrl(client.getContext(), placeId);
            return new PendingResult<PlaceBuffer>() {
                @Override
                public void setResultCallback(final ResultCallback<? super PlaceBuffer> callback) {
                    if (url == null) {
                        deliver(callback, null);
                        return;
                    }
                    HTTP.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.w(TAG, "place details lookup failed", e);
                            deliver(callback, null);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            deliver(callback, parse(response));
                        }
                    });
                }
            };
        }
    };

    private Places() {
    }

    /** The details URL for placeId, or null when the app has no usable google_api_base_url. */
    private static HttpUrl detailsUrl(Context context, String placeId) {
        int id = context.getResources().getIdentifier("google_api_base_url", "string",
                context.getPackageName());
        HttpUrl url = id == 0 ? null
                : HttpUrl.parse(context.getString(id) + "maps/api/place/details/json");
        return url == null ? null : url.newBuilder().addQueryParameter("placeid", placeId).build();
    }

    /** The place in a details reply, or null unless it is a 200 with status OK. */
    private static Place parse(Response response) {
        try {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                return null;
            }
            JSONObject reply = new JSONObject(body);
            if (!"OK".equals(reply.optString("status"))) {
                return null;
            }
            JSONObject location = reply.getJSONObject("result").getJSONObject("geometry")
                    .getJSONObject("location");
            return new Place(new LatLng(location.getDouble("lat"), location.getDouble("lng")));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "place details reply unreadable", e);
            return null;
        } finally {
            response.close();
        }
    }

    private static void deliver(final ResultCallback<? super PlaceBuffer> callback,
                                final Place place) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(new PlaceBuffer(place));
            }
        });
    }
}
