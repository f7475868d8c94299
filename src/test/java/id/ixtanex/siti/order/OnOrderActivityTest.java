/*
 * Exercises OnOrderActivity together with the OrderStepChecking service it starts. order() places
 * a real order through the price and new-order endpoints, writes it to the order_data preferences,
 * opens the screen and builds the service from the intent the screen started. Tests then move the
 * driver with TestSupport.driverStep and call tick(), which advances the main looper three seconds
 * and waits for every OkHttp call to end, so each tick covers one status check. The fields hold
 * the running test's order and controllers, and leaveTheBus unregisters the screen from the
 * default EventBus after each test.
 */
package id.ixtanex.siti.order;

import static id.ixtanex.siti.TestSupport.map;
import static id.ixtanex.siti.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.afollestad.materialdialogs.*;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;
import com.google.gson.*;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.*;
import id.ixtanex.siti.activity.mainmenu.Taxi;
import id.ixtanex.siti.helper.HttpClient;
import id.ixtanex.siti.service.OrderStepChecking;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import okhttp3.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** J7-J10: follow, cancel and rate an order, call the driver; the driver moved through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnOrderActivityTest {

    /**
     * These pickup and drop-off coordinates are sent to the server and saved in order_data, and
     * the test expects them back in the Taxi intent extras and at the ends of the route polyline.
     */
    private static final double PICK_LAT = -6.175392, PICK_LNG = 106.827153, DROP_LAT = -6.194961, DROP_LNG = 106.823037;

    private Application app;
    private int orderId;
    private String price;
    /**
     * The controllers are kept so tests can pause, stop or restart the screen and send the service
     * further start commands.
     */
    private ActivityController<OnOrderActivity> screen;
    private ServiceController<OrderStepChecking> service;

    @After
    public void leaveTheBus() {
        // screen is still null if a test failed before order() built it, so unregister is only
        // attempted for a screen the bus actually holds.
        if (screen != null && EventBus.getDefault().isRegistered(screen.get())) {
            EventBus.getDefault().unregister(screen.get());     // else it gets the next test's events
        }
    }

    /** Orders as Taxi does (price, v1/order/new, order_data) and opens the screen, which starts the service. */
    private OnOrderActivity order() throws Exception {
        app = TestSupport.signedInApp();
        // This JSON fragment is used as-is for the price request. For the new order, the replace
        // turns each key starting with l into its order_ form, e.g. "latitude_from" becomes
        // "order_latitude_from"; the values are unquoted numbers, so they are left untouched.
        String points = "\"latitude_from\":" + PICK_LAT + ",\"longitude_from\":" + PICK_LNG
                + ",\"latitude_to\":" + DROP_LAT + ",\"longitude_to\":" + DROP_LNG;
        // The price is read as a string and sent back unchanged in the new order, and later
        // compared with the fare panel's text.
        price = data(TestSupport.post("v1/order/price", "{" + points + "}")).get("order_price").getAsString();
        orderId = data(TestSupport.post("v1/order/new", "{\"order_id_passenger\":\"" + TestSupport.USER_ID
                + "\"," + points.replace("\"l", "\"order_l") + ",\"order_note\":\"Gate 2\",\"order_price\":\"" + price + "\"}"))
                .get("order_id").getAsInt();
        // The coordinates are stored as strings; assertBackToTaxiWithTheOrder expects them back as
        // double extras on the Taxi intent.
        orderData().edit().putInt("order_id", orderId).putString("order_price", price)
                .putString("order_pick_up_lat", String.valueOf(PICK_LAT)).putString("order_pick_up_lng", String.valueOf(PICK_LNG))
                .putString("order_drop_off_lat", String.valueOf(DROP_LAT)).putString("order_drop_off_lng", String.valueOf(DROP_LNG))
                .putString("order_note", "Gate 2").apply();
        screen = Robolectric.buildActivity(OnOrderActivity.class, new Intent(app, OnOrderActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup();
        Intent started = shadowOf(app).getNextStartedService();      // the screen starts the service
        assertEquals(OrderStepChecking.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the service is built from that intent and
        // given start id 1; aSecondStartLeavesNoCheckingAfterTheServiceStops later sends start id
        // 2.
        service = Robolectric.buildService(OrderStepChecking.class, started).create().startCommand(0, 1);
        return screen.get();
    }

    /** 3 s pass: the service's check (and any tracking due) is answered and handled. */
    private void tick() throws Exception {
        // The OkHttp client is read through reflection from HttpClient's static field "client" so
        // its dispatcher can be watched.
        Dispatcher calls = ReflectionHelpers.<OkHttpClient>getStaticField(HttpClient.class, "client").dispatcher();
        // Runs the main-looper tasks scheduled within the next 3 s, which lets the service's timed
        // check fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once nothing is running or queued, every reply to this tick's requests has arrived.
        TestSupport.waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        // Runs the callbacks that the replies posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the order's step on the server and returns the reply's data.driver object, so tests can
     * compare the driver fields the screen shows.
     */
    private JsonObject drive(String step) throws IOException {
        return data(TestSupport.driverStep(orderId, step))
                .getAsJsonObject("driver");
    }

    private static JsonObject data(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
    }

    private SharedPreferences orderData() {
        return app.getSharedPreferences("order_data", Context.MODE_PRIVATE);
    }

    private static int shown(OnOrderActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Returns the notification with id 99, or null when none was posted or it has been cancelled.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
    }

    /** Cancelled or expired: order_data cleared, service stopped, Taxi opened with the order's points and note. */
    private void assertBackToTaxiWithTheOrder(OnOrderActivity a) {
        // Expects the Taxi start to be the next started activity.
        Intent taxi = shadowOf(a).getNextStartedActivity();
        assertEquals(Taxi.class.getName(), taxi.getComponent().getClassName());
        // All five values are compared as one string so that a failure shows all of them; a
        // missing extra would appear as 0.0 through the default value.
        assertEquals(PICK_LAT + " " + PICK_LNG + " " + DROP_LAT + " " + DROP_LNG + " Gate 2",
                taxi.getDoubleExtra("order_pick_up_lat", 0) + " " + taxi.getDoubleExtra("order_pick_up_lng", 0) + " "
                + taxi.getDoubleExtra("order_drop_off_lat", 0) + " " + taxi.getDoubleExtra("order_drop_off_lng", 0)
                + " " + taxi.getStringExtra("order_note"));
        assertTrue(orderData().getAll().isEmpty());
        // The service must be the next service stopped.
        assertEquals(OrderStepChecking.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void followsTheOrderFromFindingToTheFare() throws Exception {
        OnOrderActivity a = order();
        GoogleMap map = map(a, R.id.on_order_map);
        tick();
        tick();                                            // the finding panel has faded in
        assertEquals(View.VISIBLE, shown(a, R.id.on_order_ll_order_finding));

        JsonObject driver = drive("accepted");
        tick();
        tick();
        tick();                                            // the panel swap, then the first tracking (5 s)
        assertEquals(View.VISIBLE, shown(a, R.id.on_order_ll_order_accepted));
        assertEquals(a.getString(R.string.title_order_accepted), text(a, R.id.on_order_tv_info_order_step));
        assertEquals(driver.get("driver_name").getAsString() + driver.get("driver_phone").getAsString()
                        + driver.get("taxi_company_name").getAsString() + driver.get("driver_plate_number").getAsString(),
                text(a, R.id.on_order_tv_driver_name) + text(a, R.id.on_order_tv_driver_phone)
                        + text(a, R.id.on_order_tv_driver_taxi_company) + text(a, R.id.on_order_tv_driver_car_reg_number));
        assertEquals(driver.get("driver_rating").getAsFloat(),
                ((RatingBar) a.findViewById(R.id.on_order_rb_driver_rating)).getRating(), 0.01f);
        List<Marker> markers = map.getMarkers();                     // pickup, drop-off, taxi
        assertEquals(new LatLng(PICK_LAT, PICK_LNG), markers.get(0).getPosition());
        assertEquals(R.drawable.ic_marker_taxi, markers.get(2).getIcon().getResourceId());
        // With two points, the bounds centre is the midpoint between the taxi and the pickup,
        // which is where the camera must point.
        assertEquals(new LatLngBounds.Builder().include(markers.get(2).getPosition())
                .include(markers.get(0).getPosition()).build().getCenter(), map.getCameraPosition().target);
        LatLng taxi = markers.get(2).getPosition();
        tick();
        tick();                                            // the next tracking (10 s), then its 500 ms slide
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the slide, the taxi marker has moved away from its earlier position.
        assertNotEquals(taxi, markers.get(2).getPosition());
        // The move must update the existing taxi marker, not add a fourth one.
        assertEquals(3, map.getMarkers().size());

        drive("on_trip");
        tick();
        // The route is drawn only after its own request returns, so the test waits for exactly one
        // polyline.
        TestSupport.waitFor(() -> map.getPolylines().size() == 1);
        List<LatLng> route = map.getPolylines().get(0).getPoints();    // pickup to drop-off
        // The first point must match the pickup longitude and the last point the drop-off
        // latitude, each within 1e-5.
        assertEquals(PICK_LNG, route.get(0).longitude, 1e-5);
        assertEquals(DROP_LAT, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(a.getString(R.string.title_order_on_trip), text(a, R.id.on_order_tv_info_order_step));
        // Once the trip is under way, the cancel button is hidden.
        assertEquals(View.GONE, shown(a, R.id.on_order_btn_cancel_order_on_accepted));

        drive("finished");
        tick();
        assertEquals(View.GONE, shown(a, R.id.on_order_ll_order_accepted));
        assertEquals(View.VISIBLE, shown(a, R.id.on_order_ll_order_finish));
        // The fare panel must show the price text exactly as the price endpoint returned it.
        assertEquals(price, text(a, R.id.on_order_tv_order_price));
    }

    @Test
    public void cancelFromTheAcceptedPanelGoesBackToTaxiWithTheOrder() throws Exception {
        OnOrderActivity a = order();
        drive("accepted");
        tick();
        tick();
        a.findViewById(R.id.on_order_btn_cancel_order_on_accepted).performClick();
        MaterialDialog reasons = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picks the fourth reason, then confirms with the dialog's positive button.
        reasons.findViewById(R.id.cancel_order_radio_reason_4).performClick();
        reasons.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertBackToTaxiWithTheOrder(a);
        // Cancelling the same order again replies "is canceled", which shows the screen's cancel
        // reached the server.
        assertTrue(TestSupport.post("v1/order/cancel", "{\"order_id\":" + orderId + "}").contains("is canceled"));
    }

    @Test
    public void aCancelTheServerRefusesKeepsTheOrderAndSaysSo() throws Exception {
        OnOrderActivity a = order();
        tick();
        tick();
        drive("on_trip");                                  // the trip starts before the screen's next check
        // The server already holds on_trip, but the screen still shows the finding panel, so this
        // cancel is refused.
        a.findViewById(R.id.on_order_btn_cancel_order_on_finding).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> a.getString(R.string.notif_fail_cancel_order).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the loading dialog
        // No Taxi screen opens, and order_data still holds the order.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(orderId, orderData().getInt("order_id", 0));
    }

    @Test
    public void rateNeedsAStarThenSendsTheRatingAndGoesHome() throws Exception {
        OnOrderActivity a = order();
        drive("finished");
        tick();
        View submit = a.findViewById(R.id.on_order_btn_submit_rate);
        // The first submit has no star rating.
        submit.performClick();
        assertEquals(a.getString(R.string.notif_error_need_to_rate_driver), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, submit.getVisibility());         // no request under way

        ((RatingBar) a.findViewById(R.id.on_order_rb_rate_driver)).setRating(4);
        ((EditText) a.findViewById(R.id.on_order_et_trip_comment)).setText("Quick and friendly");
        submit.performClick();
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(orderData().getAll().isEmpty());
        // A second rating for the same order, with another value, replies "already rated", which
        // proves the screen's rating of 4 was stored.
        assertTrue(TestSupport.post("v1/order/rate", "{\"passenger_id\":\"" + TestSupport.USER_ID
                + "\",\"rating_id_order\":" + orderId + ",\"rating_rate\":3}").contains("already rated"));
    }

    @Test
    public void callAsksForThePhonePermissionThenDialsTheDriver() throws Exception {
        OnOrderActivity a = order();
        JsonObject driver = drive("accepted");
        tick();
        View call = a.findViewById(R.id.on_order_btn_call_driver);
        call.performClick();
        // Without the permission, the first click only requests CALL_PHONE.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With the permission granted, the same click dials the driver.
        call.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dial URI is tel: followed by the driver's phone from the server reply.
        assertEquals("tel:" + driver.get("driver_phone").getAsString(), dial.getData().toString());
    }

    @Test
    public void expiredShowsItsDialogOnceWhoseButtonGoesBackToTaxi() throws Exception {
        OnOrderActivity a = order();
        tick();
        // The reply is not needed; only the expired step matters.
        TestSupport.driverStep(orderId, "expired");
        tick();
        tick();
        // Exactly one dialog after two checks, so the second check does not show it again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, shown(a, R.id.on_order_ll_order_finding));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertBackToTaxiWithTheOrder(a);
    }

    @Test
    public void whileHiddenEachStepNotifiesOnceAndTheTapOpensTheScreen() throws Exception {
        order();
        tick();
        assertNull(notification());                         // visible: the screen shows the step instead
        // Pausing and stopping hides the screen, so the service now notifies the step.
        screen.pause().stop();
        tick();
        assertEquals(app.getString(R.string.content_notif_finding), "" + notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(99);
        tick();
        assertNull(notification());                         // one per step

        drive("accepted");
        tick();
        Notification accepted = notification();
        assertEquals(app.getString(R.string.content_notif_accepted), "" + accepted.extras.getCharSequence(Notification.EXTRA_TEXT));
        // While the screen is stopped, the accepted panel stays hidden even though the step was
        // notified.
        assertEquals(View.GONE, shown(screen.get(), R.id.on_order_ll_order_accepted));
        // The notification's tap intent opens OnOrderActivity.
        assertEquals(OnOrderActivity.class.getName(),
                shadowOf(accepted.contentIntent).getSavedIntent().getComponent().getClassName());
        screen.restart();                                   // visible again: the notification goes
        assertNull(notification());
    }

    @Test
    public void aSecondStartLeavesNoCheckingAfterTheServiceStops() throws Exception {
        order();
        service.startCommand(0, 2);                         // the screen opened once more starts it again
        // Destroying the service after the second start must leave no check scheduled.
        service.destroy();
        screen.pause().stop();
        tick();
        tick();
        assertNull(notification());                         // no check ran: none notified the finding step
    }

    @Test
    public void errorPagesInPlaceOfRepliesAreFailuresAndCrashNothing() throws Exception {
        OnOrderActivity a = order();
        drive("accepted");
        tick();
        tick();
        TestSupport.withGatewayDown(() -> {
            tick();
            tick();                                        // the checks and a tracking get the page
            // With the gateway down, the cancel fails as well.
            a.findViewById(R.id.on_order_btn_cancel_order_on_accepted).performClick();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            TestSupport.waitFor(() -> a.getString(R.string.notif_fail_cancel_order).equals(ShadowToast.getTextOfLatestToast()));
        });
        // TestSupport.CRASHES must be empty; the failure message lists any crashes it recorded.
        assertTrue(TestSupport.CRASHES.toString(), TestSupport.CRASHES.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the loading dialog
        // The failed cancel keeps the order in order_data.
        assertEquals(orderId, orderData().getInt("order_id", 0));
    }
}
