package id.ixtanex.siti.helper;

import android.content.Context;

import id.ixtanex.siti.R;

import java.io.File;
import java.io.IOException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Asynchronous calls to the SITI API, the bus ("Rb") API and the Google web APIs. The base URLs are
 * settings (string resources); callers pass the path after them. Callbacks run on OkHttp's threads.
 */
public class HttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public static void get(Context context, String path, Callback callback) throws IOException {
        enqueue(request(context, R.string.siti_api_base_url, path), callback);
    }

    public static void post(Context context, String path, JSONObject body, Callback callback) throws IOException {
        enqueue(request(context, R.string.siti_api_base_url, path).post(json(body)), callback);
    }

    public static void getRb(Context context, String path, Callback callback) throws IOException {
        enqueue(request(context, R.string.bus_api_base_url, path), callback);
    }

    public static void postRb(Context context, String path, JSONObject body, Callback callback) throws IOException {
        enqueue(request(context, R.string.bus_api_base_url, path).post(json(body)), callback);
    }

    /**
     * url is the request path and query made by MapsDirectionApi.
     */
    public static void getFromGoogleApi(Context context, String url, Callback callback) throws IOException {
        enqueue(request(context, R.string.google_api_base_url, url), callback);
    }

    /**
     * Multipart upload of the image file with the passenger id.
     */
    public static void postProfileImage(Context context, String path, String userId, String imagePath,
                                        Callback callback) throws IOException {
        File image = new File(imagePath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("passenger_id", userId)
                .addFormDataPart("image", image.getName(), RequestBody.create(MediaType.parse("image/*"), image))
                .build();
        enqueue(request(context, R.string.siti_api_base_url, path).post(body), callback);
    }

    /** A request to path under the base URL that the string resource baseUrl holds. */
    private static Request.Builder request(Context context, int baseUrl, String path) {
        return new Request.Builder().url(context.getString(baseUrl) + path);
    }

    private static RequestBody json(JSONObject body) {
        return RequestBody.create(JSON, body.toString());
    }

    private static void enqueue(Request.Builder request, Callback callback) {
        client.newCall(request.build()).enqueue(callback);
    }
}
