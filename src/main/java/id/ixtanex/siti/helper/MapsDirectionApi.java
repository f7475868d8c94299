package id.ixtanex.siti.helper;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import id.ixtanex.siti.event.EventGoogleDirection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Google web API requests (path and query; HttpClient.getFromGoogleApi adds the base)
 * and turns a directions reply into a route line.
 */
public class MapsDirectionApi {

    public static String makeDirectionUrl(double latFrom, double lngFrom, double latTo, double lngTo) {
        return "maps/api/directions/json?origin=" + latFrom + "," + lngFrom
                + "&destination=" + latTo + "," + lngTo + "&mode=driving";
    }

    public static String makeDistanceMatrixUrl(double latFrom, double lngFrom, double latTo, double lngTo) {
        return "maps/api/distancematrix/json?origins=" + latFrom + "," + lngFrom
                + "&destinations=" + latTo + "," + lngTo + "&mode=driving";
    }

    public static String makePlaceAutoCompleteUrl(String input) {
        try {
            return "maps/api/place/autocomplete/json?input=" + URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs with the directions JSON. The first route's overview polyline is decoded off the UI
     * thread; an EventGoogleDirection carrying it is posted on the default EventBus. A reply
     * without a route posts nothing.
     */
    public static class ParsingJsonDirectionTask extends AsyncTask<String, Void, PolylineOptions> {

        @Override
        protected PolylineOptions doInBackground(String... json) {
            try {
                String points = new JSONObject(json[0]).getJSONArray("routes").getJSONObject(0)
                        .getJSONObject("overview_polyline").getString("points");
                return new PolylineOptions().addAll(decodePolyline(points));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(PolylineOptions polylineOptions) {
            if (polylineOptions != null) {
                EventGoogleDirection event = new EventGoogleDirection();
                event.setPolylineDirection(polylineOptions);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Google's encoded polyline: each coordinate is a delta from the previous point, in 1e-5
     * degrees, zig-zag signed and written as 5-bit chunks offset by 63.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
