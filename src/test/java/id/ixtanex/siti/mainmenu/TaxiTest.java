/*
 * Drives the Taxi screen's booking flow on a signed-in app backed by StandInServer. The pickup
 * comes from the device fix and is named by the server. The drop-off is set from typed suggestions
 * or the map centre, which then fills in the route, price, duration and distance before an order
 * dialog leads to OnOrderActivity and saved order data. Other tests cover a permission granted on
 * first visit, location retries that stop with the screen, a cancelled order's extras beyond the
 * distance limit, and pickups named by coordinates. The main looper is idled by hand wherever a
 * dialog, completion or delay must run before a check.
 */
package id.ixtanex.siti.mainmenu;

import static id.ixtanex.siti.TestSupport.map;
import static id.ixtanex.siti.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.OnOrderActivity;
import id.ixtanex.siti.activity.mainmenu.Taxi;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J6: booking a taxi on the Taxi screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TaxiTest {

    private static boolean shown(Taxi taxi, int id) {
        // Only this view's own visibility is read; a hidden parent would not make it false.
        return taxi.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bookingFromDeviceLocationToPlacedOrder() throws Exception {
        Application app = TestSupport.signedInApp();
        TestSupport.setDeviceLocation(-6.1754, 106.8272, 10f);
        Taxi taxi = Robolectric.buildActivity(Taxi.class).setup().get();
        GoogleMap map = map(taxi, R.id.book_taxi_map);

        // Pickup: the device location, named by the server (Robolectric's Geocoder has no address).
        TestSupport.waitFor(() -> text(taxi, R.id.book_taxi_et_pickup_location)
                .equals("Jl. Medan Merdeka Barat, Gambir, Jakarta Pusat"));
        // Before a drop-off is chosen, only the pickup marker is on the map.
        assertEquals(1, map.getMarkers().size());

        // Drop-off: type a name, pause 1.5 s; typing an address start narrows the suggestions; pick one.
        AutoCompleteTextView drop = taxi.findViewById(R.id.book_taxi_et_drop_location);
        drop.requestFocus();
        drop.setText("Indonesia");
        // 1600 ms of main-looper time passes the 1.5 s typing pause with 100 ms to spare, so the
        // suggestion request fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        TestSupport.waitFor(() -> drop.getAdapter().getCount() == 2);
        drop.showDropDown(); // what the adapter change does on a phone (Robolectric's window visibility is GONE)
        drop.setText("Jl. M.H. Thamrin No");
        // Typing the start of an address narrows the two name matches to one.
        TestSupport.waitFor(() -> drop.getAdapter().getCount() == 1);
        drop.setListSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // performCompletion takes the item picked by setListSelection, which the idle before it
        // has applied.
        drop.performCompletion();

        // The route has arrived once the distance is visible and exactly one polyline is drawn.
        TestSupport.waitFor(() -> shown(taxi, R.id.book_taxi_tv_distance) && map.getPolylines().size() == 1);
        assertEquals("Grand Indonesia Mall, Jl. M.H. Thamrin No.1, Menteng, Jakarta Pusat",
                text(taxi, R.id.book_taxi_et_drop_location));
        // Two markers: pickup and drop-off.
        assertEquals(2, map.getMarkers().size());
        String price = text(taxi, R.id.book_taxi_tv_price);
        // The price is passed as the message so that a non-numeric value shows in the failure.
        assertTrue(price, price.matches("\\d+"));
        assertTrue(text(taxi, R.id.book_taxi_tv_duration).startsWith("Duration : "));
        assertTrue(text(taxi, R.id.book_taxi_tv_distance).endsWith(" km"));

        // Order: "no" leaves the form, "yes" places the order.
        taxi.findViewById(R.id.book_taxi_btn_order).performClick();
        // Idling lets the dialog show before ShadowDialog.getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the negative button must not start any activity.
        assertNull(shadowOf(taxi).getNextStartedActivity());
        taxi.findViewById(R.id.book_taxi_btn_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A one-element array lets the lambda store the intent, because a lambda may only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(taxi).getNextStartedActivity()) != null);
        assertEquals(OnOrderActivity.class.getName(), started[0].getComponent().getClassName());
        SharedPreferences order = app.getSharedPreferences("order_data", Context.MODE_PRIVATE);
        // The price saved for the order must be the same text the screen showed.
        assertEquals(price, order.getString("order_price", ""));
        // The pickup latitude is saved as the string of the fix, "-6.1754".
        assertEquals("-6.1754", order.getString("order_pick_up_lat", ""));
        // The server's history must contain the order id saved on the device and the chosen
        // drop-off; getInt falls back to 0 when no id was saved.
        String history = TestSupport.post("v1/order/history", "{\"type\":\"passenger\",\"days\":1,\"id\":\"1\"}");
        assertTrue(history, history.contains("\"order_id\":" + order.getInt("order_id", 0))
                && history.contains("Grand Indonesia Mall"));
        // TestSupport.CRASHES is printed as the message when it is not empty.
        assertTrue(TestSupport.CRASHES.toString(), TestSupport.CRASHES.isEmpty());
    }

    @Test
    public void firstVisitGrantRunsTheRestOfTheReadyPath() throws Exception {
        TestSupport.signedInApp();
        Taxi taxi = Robolectric.buildActivity(Taxi.class).setup().get();
        GoogleMap map = map(taxi, R.id.book_taxi_map);
        // With no grant on first visit, the setup must ask for fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(taxi).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // The user grants it: the system then holds the permission and answers the request.
        TestSupport.setDeviceLocation(-6.1754, 106.8272, 10f);
        // Calling the callback directly plays the system's answer to the kept request, with its
        // own request code.
        taxi.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(() -> text(taxi, R.id.book_taxi_et_pickup_location)
                .equals("Jl. Medan Merdeka Barat, Gambir, Jakarta Pusat"));
        taxi.findViewById(R.id.book_taxi_et_pickup_location).requestFocus();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-6.176684, 106.830653), 15));
        // The set-pickup button must be visible right after the camera move, with no idling in
        // between.
        assertTrue(shown(taxi, R.id.book_taxi_btn_set_pickup));
    }

    @Test
    public void locationRetriesAskNoMoreThanTheUserAndEndWithTheScreen() throws Exception {
        Application app = TestSupport.signedInApp();
        ActivityController<Taxi> controller = Robolectric.buildActivity(Taxi.class).setup();
        Taxi taxi = controller.get();
        GoogleMap map = map(taxi, R.id.book_taxi_map);
        // Denied: focusing drop-off asks again for the default pickup; the retries ask no more.
        taxi.findViewById(R.id.book_taxi_et_drop_location).requestFocus();
        ShadowActivity.PermissionsRequest asked = shadowOf(taxi).getLastRequestedPermission();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The same request object after three seconds shows that the retries did not ask again.
        assertSame(asked, shadowOf(taxi).getLastRequestedPermission());

        // Granted with no fix yet: "my location" retries each second, but not once the screen is gone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        taxi.findViewById(R.id.fb_goto_my_loc).performClick();
        // The screen is destroyed while its "my location" retries are still pending.
        controller.pause().stop().destroy();
        TestSupport.setDeviceLocation(-6.1754, 106.8272, 10f);
        // Two seconds would cover more than one retry if any were still running after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A latitude still at 0 shows that no retry moved the camera after the screen was gone.
        assertEquals(0, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void tooFarOnACancelledOrderClearsDropOffAndTheMapCentreSetsItAgainAndAnErrorPageIsSaidToFail() throws Exception {
        TestSupport.signedInApp();
        TestSupport.setDeviceLocation(-6.1754, 106.8272, 10f);
        // The extras OnOrderActivity sends when an order is cancelled; drop-off is Kebun Raya Bogor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Taxi.class)
                .putExtra("order_pick_up_lat", -6.175392).putExtra("order_pick_up_lng", 106.827153)
                .putExtra("order_drop_off_lat", -6.597630).putExtra("order_drop_off_lng", 106.799570)
                .putExtra("order_note", "blue gate");
        Taxi taxi = Robolectric.buildActivity(Taxi.class, intent).setup().get();
        GoogleMap map = map(taxi, R.id.book_taxi_map);

        // The drop-off from the extras is beyond the 40 km limit, so the screen rejects it with
        // this toast.
        TestSupport.waitFor(() -> "The distance is too far, the limit is 40 km".equals(ShadowToast.getTextOfLatestToast()));
        // Only the pickup marker remains once the rejected drop-off is removed.
        TestSupport.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Jl. Medan Merdeka Barat, Gambir, Jakarta Pusat", text(taxi, R.id.book_taxi_et_pickup_location));
        assertEquals("", text(taxi, R.id.book_taxi_et_drop_location));
        // The note from the extras is kept even though the drop-off is cleared.
        assertEquals("blue gate", text(taxi, R.id.book_taxi_et_note));
        // Without a drop-off, the order buttons stay hidden.
        assertFalse(shown(taxi, R.id.book_taxi_layout_btn_order));

        // With the drop-off field focused, a camera stop offers "set drop" for the map centre.
        taxi.findViewById(R.id.book_taxi_et_drop_location).requestFocus();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-6.176684, 106.830653), 15));
        // The set-drop button appears right after the camera move, with no idling in between.
        assertTrue(shown(taxi, R.id.book_taxi_btn_set_drop));
        taxi.findViewById(R.id.book_taxi_btn_set_drop).performClick();
        TestSupport.waitFor(() -> shown(taxi, R.id.book_taxi_tv_distance));
        assertEquals("Jl. Medan Merdeka Timur No.1, Gambir, Jakarta Pusat", text(taxi, R.id.book_taxi_et_drop_location));
        // The second marker is the drop-off, drawn with its own icon.
        assertEquals(R.drawable.ic_drop_off_marker, map.getMarkers().get(1).getIcon().getResourceId());

        // An order answered by an error page only says that it failed.
        TestSupport.withGatewayDown(() -> {
            taxi.findViewById(R.id.book_taxi_btn_order).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            // The order fails under the gateway error with a toast, and no next screen is started,
            // as checked after the block.
            TestSupport.waitFor(() -> taxi.getString(R.string.notif_fail_to_make_order).equals(ShadowToast.getTextOfLatestToast()));
            // Suggestions answered by it end their spinner.
            AutoCompleteTextView drop = taxi.findViewById(R.id.book_taxi_et_drop_location);
            drop.requestFocus();
            drop.setText("Indonesia");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            // The drop-off spinner must be hidden again after the failed suggestion request.
            TestSupport.waitFor(() -> !shown(taxi, R.id.book_taxi_pb_drop_location));
        });
        assertNull(shadowOf(taxi).getNextStartedActivity());
    }

    @Test
    public void pickupFallsBackToCoordinatesAndItsMarkerTapClearsIt() throws Exception {
        TestSupport.signedInApp();
        // Three arguments again; this fix yields the coordinates shown below as the pickup name.
        TestSupport.setDeviceLocation(-6.30, 106.95, 10f); // no known place within 1 km: geocode gives "error"
        Taxi taxi = Robolectric.buildActivity(Taxi.class).setup().get();
        GoogleMap map = map(taxi, R.id.book_taxi_map);
        // The fallback name prints the doubles as Java does, so -6.30 appears as "-6.3".
        TestSupport.waitFor(() -> text(taxi, R.id.book_taxi_et_pickup_location).equals("-6.3, 106.95"));

        Marker pickup = map.getMarkers().get(0);
        // clickMarker must report the tap as consumed.
        assertTrue(map.clickMarker(pickup));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(taxi, R.id.book_taxi_et_pickup_location));
        assertTrue(map.getMarkers().isEmpty());
        // Tapping the pickup marker clears the field and the marker and puts focus on the pickup
        // field.
        assertTrue(taxi.findViewById(R.id.book_taxi_et_pickup_location).isFocused());

        // Server down: focusing drop-off sets the default pickup again, named by its coordinates.
        StandInServer.ensureStarted().stop();
        try {
            taxi.findViewById(R.id.book_taxi_et_drop_location).requestFocus();
            // Set to its end (the map-centre pin hidden last), on the main thread as a phone needs.
            TestSupport.waitFor(() -> text(taxi, R.id.book_taxi_et_pickup_location).equals("-6.3, 106.95")
                    && !shown(taxi, R.id.book_taxi_marker_location_picker));
            // The default pickup brings back a single marker.
            assertEquals(1, map.getMarkers().size());
        } finally {
            // The server is started again even if an assertion fails, so later tests still have
            // it.
            StandInServer.ensureStarted();
        }
    }
}
