package id.ixtanex.siti;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import butterknife.internal.DebouncingOnClickListener;

import id.ixtanex.siti.helper.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Shared test steps: the stand-in server, a signed-in user, the device location, waiting. */
public final class TestSupport {

    public static final String USER_ID = "1";
    public static final String USER_PHONE = "081234567890";

    /** What ended a background thread, e.g. a network callback: on a phone each ends the app. */
    public static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();

    private TestSupport() {
    }

    /** Starts the stand-in server, seeds a signed-in user and clears the app's static flags. */
    public static Application signedInApp() throws Exception {
        StandInServer.ensureStarted();
        CRASHES.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e));
        for (Field flag : Constant.class.getFields()) {
            flag.setBoolean(null, false);
        }
        // ButterKnife's click debounce is one static flag re-enabled by a post on the main looper; a test
        // that ends right after a click leaves it off for the next test, whose clicks would be dropped.
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.setBoolean(null, true);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putString("user_id", USER_ID)
                .putString("user_phone", USER_PHONE)
                .putString("user_name", "Sari Wulandari")
                .putString("user_email", "sari@example.com")
                .apply();
        return app;
    }

    /** Grants location and gives the device a last known fix, as a phone would have it. */
    public static void setDeviceLocation(double latitude, double longitude, float accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(25);
        }
    }

    /** Acts as the driver app: moves an order to accepted, on_trip, finished or expired; the reply. */
    public static String driverStep(int orderId, String step) throws IOException {
        return post("v1/driver/step", "{\"order_id\":" + orderId + ",\"step\":\"" + step + "\"}");
    }

    /** The stand-in map of the screen's MapFragment with the given id. */
    public static GoogleMap map(Activity activity, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The text of the TextView with the id, in the screen or under the view. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Steps of a test that may throw. */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps while every request gets a gateway's HTML error page in place of the API's reply. */
    public static void withGatewayDown(Steps steps) throws Exception {
        StandInServer.ensureStarted().gatewayDown = true;
        try {
            steps.run();
        } finally {
            StandInServer.ensureStarted().gatewayDown = false;
        }
    }

    /** POSTs JSON to the SITI API stand-in and returns the reply body. */
    public static String post(String path, String json) throws IOException {
        String base = RuntimeEnvironment.getApplication().getString(R.string.siti_api_base_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
