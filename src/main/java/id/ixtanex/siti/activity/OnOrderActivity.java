/*
 * Shows a passenger's taxi order in progress on a Google map and moves the screen through the
 * finding, expired, accepted, on-trip and finished steps as events arrive on the default EventBus.
 * The order id, price, note and pick-up and drop-off coordinates are read from the "order_data"
 * preferences, and the user id from "user_data"; onCreate also starts the OrderStepChecking
 * service. Each step handler uses static flags in Constant so that its UI change, the marker
 * placement and the five-second tracking loop run once per step rather than on every repeated
 * event. Event and network callbacks may arrive off the main thread, so all view and map work is
 * wrapped in runOnUiThread. Cancelling, expiry and a successful rating clear "order_data", stop
 * the service and start another screen with a cleared task; onStop resets every step flag, so the
 * next event after onStart replays that step's UI.
 */
package id.ixtanex.siti.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.hdodenhof.circleimageview.CircleImageView;

import id.ixtanex.siti.R;
import id.ixtanex.siti.activity.mainmenu.Taxi;
import id.ixtanex.siti.event.EventDataOrder;
import id.ixtanex.siti.event.EventGoogleDirection;
import id.ixtanex.siti.event.EventOrderAccepted;
import id.ixtanex.siti.event.EventOrderExpired;
import id.ixtanex.siti.event.EventOrderFinding;
import id.ixtanex.siti.event.EventOrderFinished;
import id.ixtanex.siti.event.EventOrderOnTrip;
import id.ixtanex.siti.helper.Constant;
import id.ixtanex.siti.helper.HttpClient;
import id.ixtanex.siti.helper.MapsDirectionApi;
import id.ixtanex.siti.model.response.ResponseShort;
import id.ixtanex.siti.model.response.ResponseTrackingTaxi;
import id.ixtanex.siti.service.OrderStepChecking;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and as the click listener for the four buttons wired in
 * viewInit.
 */
public class OnOrderActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {
    private static final String TAG = "OnOrderActivity";

    private MapFragment mapFragment;
    private GoogleMap myMap;
    /**
     * Pick-up and drop-off markers stay null until the first accepted or on-trip event places
     * them; the camera methods read their positions without a null check.
     */
    private Marker pickUpMarker;
    private Marker dropOffMarker;
    /**
     * Null until the first successful tracking reply; after that the marker is animated to each
     * new position instead of being added again.
     */
    private Marker taxiMarker;
    /**
     * Set by the first direction event only; later PolylineOptions are ignored because this field
     * is never cleared.
     */
    private Polyline polylineDirection;

    private RelativeLayout llOrderFinding;
    private RelativeLayout llOrderAccepted;
    private LinearLayout llOrderFinished;
    private CircleImageView civDriverPicture;
    private TextView tvDriverName;
    private TextView tvDriverPhone;
    private RatingBar rbDriverRating;
    private ProgressBar pbRateDriver;
    private RatingBar rbRateDriver;
    private TextView tvDriverTaxiCompany;
    private TextView tvDriverCarRegNumber;
    private TextView tvOrderStepInfo;
    private TextView tvTripFare;
    private EditText etTripComment;
    private Button btnCallDriver;
    private Button btnSubmitRate;
    private Button btnCancelOrderOnFinding;
    private Button btnCancelOrderOnAccepted;

    /**
     * Recreated on every runHandlerTracking call, so stopHandlerTracking clears only the loop held
     * by the latest Handler.
     */
    private Handler handlerTracking;
    private MaterialDialog mdLoading;
    private MaterialDialog mdCancelOrder;

    /**
     * Registered in onStart and unregistered in onStop, so the step events are delivered to this
     * activity only while it is started.
     */
    private EventBus bus = EventBus.getDefault();

    /**
     * Built once in onCreate and reused for both cancellation and expiry.
     */
    private Intent intentOrderCanceledOrExpired;

    private String userId;
    /**
     * orderId falls back to 0 when the preference is missing; iCancelOrderId holds the chosen
     * reason, 1 to 6.
     */
    private int orderId,iCancelOrderId;
    /**
     * Stored as strings and parsed in onCreate: a missing key gives 0.0, while a stored string
     * that is not a number would throw NumberFormatException there.
     */
    private double pickUpLatitude, pickUpLongitude, dropOffLatitude, dropOffLongitude;
    /**
     * Boxed and null until an EventDataOrder arrives; uiFetchDataDriverToView reads it only once
     * Constant.isDriverDataSetted is true.
     */
    private Float fDriverRating;

    private String orderPrice, orderNote, sCancelOrderReason;
    private String sDriverPhone, sDriverPhotoUrl, sDriverName, sDriverTaxiCompany, sDriverCarRegNumber;

    /**
     * Sends the user to the home screen instead of finishing, because super is not called; the
     * activity and its order stay alive in the background.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_order);
        viewInit();

        // These keys are only read here; clearing this file in the success paths makes a later
        // onCreate see the defaults, for example order id 0 and coordinates 0.0.
        SharedPreferences sharedPrefOrderPricing = getSharedPreferences("order_data", Context.MODE_PRIVATE);
        orderId = sharedPrefOrderPricing.getInt("order_id", 0);
        orderPrice = sharedPrefOrderPricing.getString("order_price", "");
        orderNote = sharedPrefOrderPricing.getString("order_note", "");

        pickUpLatitude = Double.parseDouble(sharedPrefOrderPricing.getString("order_pick_up_lat", "0.0"));
        pickUpLongitude = Double.parseDouble(sharedPrefOrderPricing.getString("order_pick_up_lng", "0.0"));
        dropOffLatitude = Double.parseDouble(sharedPrefOrderPricing.getString("order_drop_off_lat", "0.0"));
        dropOffLongitude = Double.parseDouble(sharedPrefOrderPricing.getString("order_drop_off_lng", "0.0"));

        // Empty user id when nothing is stored; it is sent as passenger_id in every request.
        SharedPreferences sharedPrefIdPass = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        userId = sharedPrefIdPass.getString("user_id", "");

        // Must run after the coordinates and the note are loaded, since their values are copied
        // into the intent extras at this moment.
        setIntentOrderCanceledOrExpired();

        // The same service is stopped in orderExpired, cancelOrderSuccess and rateOrderSuccess.
        startService(new Intent(this, OrderStepChecking.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Non-sticky subscribers registered here get only events posted from now on; events posted
        // while the activity was stopped are not replayed.
        bus.register(this);
        // Shared with other code through Constant; it is set false again in onStop.
        Constant.isOnOrderVisible = true;
        clearNotification();
    }

    @Override
    protected void onStop() {
        // Resetting every step and notification flag makes the next event of any step run its UI
        // method again, and lets driver data and markers be reapplied when the activity returns.
        Constant.isOnOrderVisible = false;
        Constant.isDataDriverFetchedToView = false;
        Constant.isMarkerPickAndDropSetted = false;
        Constant.isOrderFinding = false;
        Constant.isOrderExpired = false;
        Constant.isOrderAccepted = false;
        Constant.isOrderOnTrip = false;
        Constant.isOrderFinished = false;
        Constant.isNotifOrderFindingShow = false;
        Constant.isNotifOrderExpiredShow = false;
        Constant.isNotifOrderAcceptedShow = false;
        Constant.isNotifOrderOnTripShow = false;
        Constant.isNotifOrderFinishedShow = false;
        // Polling stops while the screen is hidden; the next accepted or on-trip event restarts it
        // because isTrackingTaxi is now false.
        stopHandlerTracking();
        bus.unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Both cancel buttons open the same reason dialog.
        switch (v.getId()) {
            case R.id.on_order_btn_call_driver:
                callDriver();
                break;

            case R.id.on_order_btn_cancel_order_on_accepted:
                uiShowMaterialCancelOrder();
                break;

            case R.id.on_order_btn_cancel_order_on_finding:
                uiShowMaterialCancelOrder();
                break;

            case R.id.on_order_btn_submit_rate:
                // A rating of zero counts as no rating, so the request is blocked with a toast.
                if (rbRateDriver.getRating() == 0.0f) {
                    uiShowToast(getString(R.string.notif_error_need_to_rate_driver), Toast.LENGTH_SHORT);
                } else {
                    float fRateDriver = rbRateDriver.getRating();
                    String sTripComment = etTripComment.getText().toString();
                    doRateDriver(fRateDriver, sTripComment);
                }
                break;
        }
    }

    /**
     * Maps each reason radio button to reason id 1 to 6; every case also clears
     * sCancelOrderReason, so cancel_order_message is always sent as an empty string.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.cancel_order_radio_reason_1:
                // Only the id assignment depends on the checked state; the reason text is cleared
                // either way.
                if (checked) iCancelOrderId = 1;
                sCancelOrderReason = "";
                break;

            case R.id.cancel_order_radio_reason_2:
                if (checked) iCancelOrderId = 2;
                sCancelOrderReason = "";
                break;

            case R.id.cancel_order_radio_reason_3:
                if (checked) iCancelOrderId = 3;
                sCancelOrderReason = "";
                break;

            case R.id.cancel_order_radio_reason_4:
                if (checked) iCancelOrderId = 4;
                sCancelOrderReason = "";
                break;

            case R.id.cancel_order_radio_reason_5:
                if (checked) iCancelOrderId = 5;
                sCancelOrderReason = "";
                break;

            case R.id.cancel_order_radio_reason_6:
                if (checked) iCancelOrderId = 6;
                sCancelOrderReason = "";
                break;
        }
        Log.d(TAG, "Radio button checked = " + iCancelOrderId);
    }

    @Subscribe
    public void onMessageEvent(EventGoogleDirection event) {
        // Draws the route, but only the first one received; see uiSetPolylineDirection.
        uiSetPolylineDirection(event.getPolylineDirection());
    }

    @Subscribe
    public void onMessageEvent(EventOrderFinding event) {
        // Runs the UI change only on entering this step; the flag writes below leave exactly one
        // step flag true, so repeated events of the same step are no-ops.
        if (!Constant.isOrderFinding) {
            uiStepFindingTaxi();
        }
        Constant.isOrderFinding = true;
        Constant.isOrderExpired = false;
        Constant.isOrderAccepted = false;
        Constant.isOrderOnTrip = false;
        Constant.isOrderFinished = false;
    }

    @Subscribe
    public void onMessageEvent(EventOrderExpired event) {
        // Shows the expiry dialog once; later expired events only rewrite the flags.
        if (!Constant.isOrderExpired) {
            uiStepOrderExpired();
        }
        Constant.isOrderFinding = false;
        Constant.isOrderExpired = true;
        Constant.isOrderAccepted = false;
        Constant.isOrderOnTrip = false;
        Constant.isOrderFinished = false;
    }

    @Subscribe
    public void onMessageEvent(EventOrderAccepted event) {
        if (!Constant.isOrderAccepted) {
            uiStepOrderAccepted();
        }
        // isTrackingTaxi is set as soon as runHandlerTracking is called, so a second accepted
        // event does not start a second polling loop.
        if (!Constant.isTrackingTaxi) {
            runHandlerTracking();
        }
        // Markers are placed once per started session; onStop clears the flag so they are rebuilt
        // after a return.
        if (!Constant.isMarkerPickAndDropSetted) {
            uiFetchPickUpAndDropMarker();
            Constant.isMarkerPickAndDropSetted = true;
        }

        Constant.isOrderFinding = false;
        Constant.isOrderExpired = false;
        Constant.isOrderAccepted = true;
        Constant.isOrderOnTrip = false;
        Constant.isOrderFinished = false;
    }

    @Subscribe
    public void onMessageEvent(EventOrderOnTrip event) {
        // The route request is sent only when the on-trip step is entered, not on each repeated
        // on-trip event.
        if (!Constant.isOrderOnTrip) {
            uiStepOrderOnTrip();
            doGetRoute();
        }
        if (!Constant.isTrackingTaxi) {
            runHandlerTracking();
        }
        if (!Constant.isMarkerPickAndDropSetted) {
            uiFetchPickUpAndDropMarker();
            Constant.isMarkerPickAndDropSetted = true;
        }
        Constant.isOrderFinding = false;
        Constant.isOrderExpired = false;
        Constant.isOrderAccepted = false;
        Constant.isOrderOnTrip = true;
        Constant.isOrderFinished = false;
    }

    @Subscribe
    public void onMessageEvent(EventOrderFinished event) {
        if (!Constant.isOrderFinished) {
            uiStepOrderFinished();
        }
        // Ends the five-second polling once the trip is finished.
        if (Constant.isTrackingTaxi) {
            stopHandlerTracking();
        }
        Constant.isOrderFinding = false;
        Constant.isOrderExpired = false;
        Constant.isOrderAccepted = false;
        Constant.isOrderOnTrip = false;
        Constant.isOrderFinished = true;
    }

    @Subscribe
    public void onMessageEvent(EventDataOrder eventDataOrder) {
        // Only stores the driver fields; the views are filled the next time a step UI method runs
        // while isDataDriverFetchedToView is false.
        sDriverPhotoUrl = eventDataOrder.getDriverPhoto();
        sDriverName = eventDataOrder.getDriverName();
        sDriverPhone = eventDataOrder.getDriverPhone();
        fDriverRating = eventDataOrder.getDriverRating();
        sDriverTaxiCompany = eventDataOrder.getDriverTaxiCompanyName();
        sDriverCarRegNumber = eventDataOrder.getDriverCarRegNumber();
        Constant.isDriverDataSetted = true;
    }

    @Override
    public void onMapReady(GoogleMap currentMap) {
        // The map is kept even without location permission, so markers and polylines can still be
        // drawn; only the my-location layer depends on the check.
        myMap = currentMap;
        // Neither permission granted means the method returns here without requesting one, and the
        // map shows no my-location dot or button.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        myMap.setMyLocationEnabled(true);
        myMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    private void viewInit() {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.on_order_map);
        // onMapReady is called later; until then myMap is null and any marker method would fail on
        // it.
        mapFragment.getMapAsync(this);

        llOrderFinding = (RelativeLayout) findViewById(R.id.on_order_ll_order_finding);
        llOrderFinished = (LinearLayout) findViewById(R.id.on_order_ll_order_finish);
        llOrderAccepted = (RelativeLayout) findViewById(R.id.on_order_ll_order_accepted);

        civDriverPicture = (CircleImageView) findViewById(R.id.on_order_civ_driver_picture);
        tvDriverName = (TextView) findViewById(R.id.on_order_tv_driver_name);
        tvDriverPhone = (TextView) findViewById(R.id.on_order_tv_driver_phone);
        tvDriverTaxiCompany = (TextView) findViewById(R.id.on_order_tv_driver_taxi_company);
        tvDriverCarRegNumber = (TextView) findViewById(R.id.on_order_tv_driver_car_reg_number);
        tvOrderStepInfo = (TextView) findViewById(R.id.on_order_tv_info_order_step);
        tvTripFare = (TextView) findViewById(R.id.on_order_tv_order_price);
        etTripComment = (EditText) findViewById(R.id.on_order_et_trip_comment);

        rbDriverRating = (RatingBar) findViewById(R.id.on_order_rb_driver_rating);
        rbRateDriver = (RatingBar) findViewById(R.id.on_order_rb_rate_driver);

        pbRateDriver = (ProgressBar) findViewById(R.id.on_order_pb_rate_driver);

        btnCallDriver = (Button) findViewById(R.id.on_order_btn_call_driver);
        btnCancelOrderOnFinding = (Button) findViewById(R.id.on_order_btn_cancel_order_on_finding);
        btnCancelOrderOnAccepted = (Button) findViewById(R.id.on_order_btn_cancel_order_on_accepted);
        btnSubmitRate = (Button) findViewById(R.id.on_order_btn_submit_rate);

        btnCallDriver.setOnClickListener(this);
        btnCancelOrderOnFinding.setOnClickListener(this);
        btnCancelOrderOnAccepted.setOnClickListener(this);
        btnSubmitRate.setOnClickListener(this);
    }

    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels whatever notification was posted under id 99 each time the screen starts.
        notificationManager.cancel(99);
    }

    /**
     * Requests driving directions from pick-up to drop-off and hands the raw reply to
     * MapsDirectionApi.ParsingJsonDirectionTask; a network failure shows a toast, while an
     * IOException thrown while sending is only logged.
     */
    private void doGetRoute() {
        try {
            String directionUrl = MapsDirectionApi.makeDirectionUrl(pickUpLatitude, pickUpLongitude, dropOffLatitude, dropOffLongitude);
            HttpClient.getFromGoogleApi(this, directionUrl, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uiShowToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseStr = response.body().string();

                    new MapsDirectionApi.ParsingJsonDirectionTask().execute(responseStr);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Tracking Taxi
    private void runHandlerTracking() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handlerTracking = new Handler();
                // The first poll runs five seconds after start and each run reposts itself, giving
                // one tracking request every five seconds until removeCallbacksAndMessages is
                // called.
                handlerTracking.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doTrackTaxi();
                        handlerTracking.postDelayed(this, 5000L);
                    }
                }, 5000L);
            }
        });
        Constant.isTrackingTaxi = true;
    }

    /**
     * Safe to call before tracking ever started, since handlerTracking is then null; it still
     * clears isTrackingTaxi.
     */
    private void stopHandlerTracking() {
        if (handlerTracking != null) {
            handlerTracking.removeCallbacksAndMessages(null);
        }
        Constant.isTrackingTaxi = false;
    }

    /**
     * Posts the passenger and order ids to "v1/order/tracking"; on code 200 it reads the driver
     * position, then places or animates the taxi marker and refocuses the camera for the current
     * step.
     */
    private void doTrackTaxi() {
        JSONObject jsonTrack = new JSONObject();
        try {
            jsonTrack.put("passenger_id", userId);
            jsonTrack.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            HttpClient.post(OnOrderActivity.this, "v1/order/tracking", jsonTrack, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    ResponseShort responseShort;
                    try {
                        responseShort = new Gson().fromJson(responseData, ResponseShort.class);
                    } catch (JsonSyntaxException e) {
                        // A reply that is not JSON, such as an error page, is ignored like a failure.
                        return;
                    }
                    // A missing code becomes 0, which matches no case, so the reply is ignored.
                    int code = responseShort != null && responseShort.getCode() != null ? responseShort.getCode() : 0;
                    switch (code) {
                        case 200:
                            ResponseTrackingTaxi responseTrackingTaxi = new Gson().fromJson(responseData, ResponseTrackingTaxi.class);
                            // The position arrives as strings and is parsed here; a value that is
                            // not a number would throw NumberFormatException in this callback.
                            double driverLatitude = Double.parseDouble(responseTrackingTaxi.getDataTaxiPosition().getDriverLatitude());
                            double driverLongitude = Double.parseDouble(responseTrackingTaxi.getDataTaxiPosition().getDriverLongitude());

                            // The first fix adds the marker and later fixes glide it there.
                            // Because runOnUiThread runnables posted from one background thread
                            // run in order, the camera update queued next sees the new marker.
                            if (taxiMarker == null) {
                                uiFetchTaxiMarker(driverLatitude, driverLongitude);
                            } else {
                                animateTaxiMarker(taxiMarker, new LatLng(driverLatitude, driverLongitude), false);
                            }

                            uiSetCameraTracking();
                            break;
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // End of Tracking Taxi

    private void callDriver() {
        // Without CALL_PHONE the permission is requested and nothing is dialled on this press; the
        // button must be pressed again once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
            return;
        } else {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sDriverPhone)));
        }
    }

    /**
     * Sends the order, passenger, reason id and reason text to "v1/order/cancel" behind a
     * non-cancelable loading dialog, which every path below dismisses.
     */
    private void doCancelOrder() {
        JSONObject jsonCancelOrder = new JSONObject();
        try {
            jsonCancelOrder.put("order_id", orderId);
            jsonCancelOrder.put("passenger_id", userId);
            jsonCancelOrder.put("reason_id", iCancelOrderId);
            jsonCancelOrder.put("cancel_order_message", sCancelOrderReason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        uiShowLoading(getString(R.string.title_md_cancel_order));

        try {
            HttpClient.post(OnOrderActivity.this, "v1/order/cancel", jsonCancelOrder, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uiShowToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
                    uiHideLoading();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseDataBooking = response.body().string();
                    ResponseShort responseShort = null;
                    try {
                        responseShort = new Gson().fromJson(responseDataBooking, ResponseShort.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // A reply that is not JSON, such as an error page, or an empty one is a refusal.
                    int code = responseShort != null && responseShort.getCode() != null ? responseShort.getCode() : 0;
                    String message = responseShort != null ? responseShort.getMessage() : "";

                    // Success needs both code 200 and this exact message; a 200 with any other
                    // message is treated as a failed cancel.
                    if (code == 200 && message.equals("cancel order success")) {
                        cancelOrderSuccess();
                    } else {
                        uiShowToast(getString(R.string.notif_fail_cancel_order), Toast.LENGTH_LONG);
                    }

                    uiHideLoading();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            uiShowToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
            uiHideLoading();
        }
    }

    /**
     * Sends the star value and the comment to "v1/order/rate", swapping the submit button for a
     * progress bar while the request runs.
     */
    private void doRateDriver(float fRate, String sComment) {
        JSONObject jsonRateDriver = new JSONObject();
        try {
            jsonRateDriver.put("passenger_id", userId);
            jsonRateDriver.put("rating_id_order", orderId);
            jsonRateDriver.put("rating_rate", fRate);
            jsonRateDriver.put("rating_message", sComment);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        uiShowLoadingRate();

        try {
            HttpClient.post(OnOrderActivity.this, "v1/order/rate", jsonRateDriver, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uiHideLoadingRate();
                    uiShowToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseDataRate = response.body().string();
                    ResponseShort responseShort = null;
                    try {
                        responseShort = new Gson().fromJson(responseDataRate, ResponseShort.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // A reply that is not JSON, such as an error page, or an empty one fails.
                    int code = responseShort != null && responseShort.getCode() != null ? responseShort.getCode() : 0;

                    // Only code 200 leaves the screen; a refusal restores the button so the user
                    // can submit again.
                    if (code == 200) {
                        uiHideLoadingRate();
                        rateOrderSuccess();
                    } else {
                        uiHideLoadingRate();
                        uiShowToast(getString(R.string.notif_fail_rate), Toast.LENGTH_SHORT);
                    }
                }
            });
        } catch (IOException e) {
            // A send error restores the button without a toast.
            e.printStackTrace();
            uiHideLoadingRate();
        }
    }

    private void setIntentOrderCanceledOrExpired() {
        intentOrderCanceledOrExpired = new Intent(this, Taxi.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of the back stack,
        // so Taxi becomes the only screen.
        intentOrderCanceledOrExpired.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The extras carry the old coordinates and note to the taxi screen even though
        // "order_data" is cleared just before this intent is started.
        intentOrderCanceledOrExpired.putExtra("order_pick_up_lat", pickUpLatitude);
        intentOrderCanceledOrExpired.putExtra("order_pick_up_lng", pickUpLongitude);
        intentOrderCanceledOrExpired.putExtra("order_drop_off_lat", dropOffLatitude);
        intentOrderCanceledOrExpired.putExtra("order_drop_off_lng", dropOffLongitude);
        intentOrderCanceledOrExpired.putExtra("order_note", orderNote);
    }

    private void orderExpired() {
        SharedPreferences sharedPrefOrderPricing = getSharedPreferences("order_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPricing = sharedPrefOrderPricing.edit();
        // Clears every key in "order_data", not just the order id.
        editorPricing.clear();
        editorPricing.apply();

        stopService(new Intent(this, OrderStepChecking.class));

        // Reached only from the positive button of the non-cancelable expiry dialog.
        startActivity(intentOrderCanceledOrExpired);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Does the same steps as orderExpired and also returns to Taxi with the old order's places.
     */
    private void cancelOrderSuccess() {
        SharedPreferences sharedPrefOrderPricing = getSharedPreferences("order_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPricing = sharedPrefOrderPricing.edit();
        editorPricing.clear();
        editorPricing.apply();

        stopService(new Intent(this, OrderStepChecking.class));

        startActivity(intentOrderCanceledOrExpired);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * After a rating the order data is cleared as in the other exits, but the user is sent to
     * MainActivity instead of Taxi.
     */
    private void rateOrderSuccess() {
        SharedPreferences sharedPrefOrderPricing = getSharedPreferences("order_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPricing = sharedPrefOrderPricing.edit();
        editorPricing.clear();
        editorPricing.apply();

        stopService(new Intent(this, OrderStepChecking.class));

        Intent intent = new Intent(OnOrderActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /* Start of UI Section */
    private void uiStepFindingTaxi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The panel is set VISIBLE only in onAnimationEnd, one second after this call,
                // while the other two panels are hidden at once.
                llOrderFinding.animate().alpha(1.0f).setDuration(1000)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                llOrderFinding.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                llOrderAccepted.setVisibility(View.GONE);
                llOrderFinished.setVisibility(View.GONE);
            }
        });
    }

    private void uiStepOrderExpired() {
        // The builder is made on the calling thread and only built and shown on the UI thread;
        // with cancelable(false) the button is the only way out of the dialog.
        final MaterialDialog.Builder builderExpired = new MaterialDialog.Builder(this)
                .cancelable(false)
                .title(R.string.title_md_order_expired)
                .content(R.string.content_md_order_expired)
                .positiveText(R.string.btn_md_order_expired)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        orderExpired();
                    }
                });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llOrderFinding.setVisibility(View.GONE);
                llOrderAccepted.setVisibility(View.GONE);
                builderExpired.build().show();
            }
        });
    }

    private void uiStepOrderAccepted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llOrderFinished.setVisibility(View.GONE);
                // Fades the finding panel out over 500 ms and swaps in the accepted panel only
                // when the fade ends.
                llOrderFinding.animate().alpha(0.0f).setDuration(500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                llOrderFinding.setVisibility(View.GONE);
                                llOrderAccepted.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                tvOrderStepInfo.setText(getString(R.string.title_order_accepted));
                btnCallDriver.setVisibility(View.VISIBLE);
                btnCancelOrderOnAccepted.setVisibility(View.VISIBLE);

                // Fills the driver card only if driver data has arrived and has not yet been shown
                // since the last onStop.
                if (!Constant.isDataDriverFetchedToView) {
                    uiFetchDataDriverToView();
                }
            }
        });
    }

    private void uiStepOrderOnTrip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llOrderFinding.setVisibility(View.GONE);
                // The on-trip step reuses the accepted panel with new text, hiding the call and
                // cancel buttons.
                llOrderAccepted.setVisibility(View.VISIBLE);
                llOrderFinished.setVisibility(View.GONE);

                tvOrderStepInfo.setText(getString(R.string.title_order_on_trip));
                btnCallDriver.setVisibility(View.GONE);
                btnCancelOrderOnAccepted.setVisibility(View.GONE);

                if (!Constant.isDataDriverFetchedToView) {
                    uiFetchDataDriverToView();
                }
            }
        });
    }

    private void uiStepOrderFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llOrderFinding.setVisibility(View.GONE);
                llOrderAccepted.setVisibility(View.GONE);
                llOrderFinished.setVisibility(View.VISIBLE);

                tvOrderStepInfo.setText(getString(R.string.title_order_finished));
                // Shows the price string exactly as stored in "order_data", with no formatting.
                tvTripFare.setText(orderPrice);
                btnCallDriver.setVisibility(View.GONE);
                btnCancelOrderOnAccepted.setVisibility(View.GONE);

                if (!Constant.isDataDriverFetchedToView) {
                    uiFetchDataDriverToView();
                }
            }
        });
    }

    /**
     * Called only from inside the step methods' runOnUiThread runnables, so the view and Glide
     * calls run on the main thread; it does nothing until EventDataOrder has set
     * isDriverDataSetted.
     */
    private void uiFetchDataDriverToView() {
        if (Constant.isDriverDataSetted) {
            Glide.with(this)
                    .load(sDriverPhotoUrl)
                    .into(civDriverPicture);

            tvDriverName.setText(sDriverName);
            tvDriverPhone.setText(sDriverPhone);
            rbDriverRating.setRating(fDriverRating);
            tvDriverTaxiCompany.setText(sDriverTaxiCompany);
            tvDriverCarRegNumber.setText(sDriverCarRegNumber);

            // Marks the card as filled so later step changes skip this until onStop resets the
            // flag.
            Constant.isDataDriverFetchedToView = true;
        }
    }

    private void uiSetCameraAccepted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first poll runs five seconds after tracking starts, by which time the
                // accepted or on-trip handler has already queued the pick-up and drop-off markers,
                // so only the taxi marker needs this check.
                if (taxiMarker != null) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(taxiMarker.getPosition());
                    builder.include(pickUpMarker.getPosition());

                    LatLngBounds bounds = builder.build();

                    // Fits both points in view with 168 pixels of padding on every side.
                    myMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 168));
                }
            }
        });
    }

    private void uiSetCameraOnTrip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (taxiMarker != null) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(taxiMarker.getPosition());
                    builder.include(dropOffMarker.getPosition());

                    LatLngBounds bounds = builder.build();

                    myMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 168));
                }
            }
        });
    }

    private void uiSetCameraTracking() {
        // Chooses the framing by step: taxi and pick-up while accepted, taxi and drop-off while on
        // trip, and no camera move in any other step.
        if (Constant.isOrderAccepted) {
            uiSetCameraAccepted();
        }
        if (Constant.isOrderOnTrip) {
            uiSetCameraOnTrip();
        }
    }

    private void uiFetchPickUpAndDropMarker() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing the old markers first keeps a replay after onStop from leaving
                // duplicates on the map, which outlives the stop.
                if (pickUpMarker != null) {
                    pickUpMarker.remove();
                }
                pickUpMarker = myMap.addMarker(new MarkerOptions()
                        .position(new LatLng(pickUpLatitude, pickUpLongitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up_marker)));

                if (dropOffMarker != null) {
                    dropOffMarker.remove();
                }
                dropOffMarker = myMap.addMarker(new MarkerOptions()
                        .position(new LatLng(dropOffLatitude, dropOffLongitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_off_marker)));
            }
        });
    }

    private void uiFetchTaxiMarker(final double latitude, final double longitude) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier taxi marker is removed, so at most one is kept in taxiMarker.
                if (taxiMarker != null) {
                    taxiMarker.remove();
                }
                taxiMarker = myMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_taxi)));
            }
        });
    }

    /**
     * Moves the marker linearly from its current position to toPosition over 500 ms, one frame
     * about every 16 ms; for example, 250 ms in gives t = 0.5 and a point halfway between the two.
     */
    public void animateTaxiMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                final long start = SystemClock.uptimeMillis();
                Projection projection = myMap.getProjection();
                // The start position goes through a screen-point round trip, so it is rounded to
                // the nearest screen pixel before the animation begins.
                Point startPoint = projection.toScreenLocation(marker.getPosition());
                final LatLng startLatLng = projection.fromScreenLocation(startPoint);
                final long duration = 500; //ms

                final Interpolator interpolator = new LinearInterpolator();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long elapsed = SystemClock.uptimeMillis() - start;
                        float t = interpolator.getInterpolation((float) elapsed / duration);
                        double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                        double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                        marker.setPosition(new LatLng(lat, lng));
                        if (t < 1.0) {
                            // Post again 16ms later.
                            handler.postDelayed(this, 16);
                        } else {
                            // The only caller here passes false, so the marker ends visible.
                            if (hideMarker) {
                                marker.setVisible(false);
                            } else {
                                marker.setVisible(true);
                            }
                        }
                    }
                });
            }
        });
    }

    private void uiSetPolylineDirection(final PolylineOptions polylineOptions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first route is drawn; this field is never reset, so later directions do
                // not replace it.
                if (polylineDirection == null) {
                    polylineDirection = myMap.addPolyline(polylineOptions);
                }
            }
        });
    }

    private void uiShowMaterialCancelOrder() {
        // Resets the reason before each dialog, so reason id 1 and an empty message are sent when
        // no radio button is clicked.
        iCancelOrderId = 1;
        sCancelOrderReason = "";

        mdCancelOrder = new MaterialDialog.Builder(this)
                .cancelable(true)
                .title(R.string.title_md_cancel_reason)
                .customView(R.layout.layout_md_order_cancelation, true)
                .positiveText(R.string.btn_md_cancel_reason)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doCancelOrder();
                    }
                })
                .negativeText(R.string.btn_close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mdCancelOrder.show();
            }
        });
    }

    /**
     * Hides the submit button while the rating request runs, so it cannot be pressed twice.
     */
    private void uiShowLoadingRate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSubmitRate.setVisibility(View.GONE);
                pbRateDriver.setVisibility(View.VISIBLE);
            }
        });
    }

    private void uiHideLoadingRate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSubmitRate.setVisibility(View.VISIBLE);
                pbRateDriver.setVisibility(View.GONE);
            }
        });
    }

    private void uiShowLoading(final String mdTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new non-cancelable dialog and overwrites mdLoading, so
                // uiHideLoading dismisses only the latest one.
                MaterialDialog.Builder mdLoadingBuilder = new MaterialDialog.Builder(OnOrderActivity.this)
                        .cancelable(false)
                        .title(mdTitle)
                        .content(getString(R.string.content_md_please_wait))
                        .progress(true, 0);
                mdLoading = mdLoadingBuilder.show();
            }
        });
    }

    private void uiHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null and showing checks let every request path call this, including ones
                // that never showed the dialog.
                if (mdLoading != null && mdLoading.isShowing()) {
                    mdLoading.dismiss();
                }
            }
        });
    }

    private void uiShowToast(final String toastMessage, final int toastLength) {
        // Routed through the UI thread because most callers are network callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OnOrderActivity.this, toastMessage, toastLength).show();
            }
        });
    }

    /* End of UI Section */
}
