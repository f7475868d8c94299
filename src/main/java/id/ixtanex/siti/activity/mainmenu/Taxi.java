/*
 * Runs a taxi booking screen on a map, where the user sets a pickup and a drop-off point and then
 * places an order. A point is set either by typing, which starts a delayed Places autocomplete
 * request and resolves the chosen prediction to coordinates, or by panning the camera under a pin
 * and tapping a set button. Coordinates are turned into address text by the platform Geocoder,
 * then by the backend geocode endpoint, and as a last step by the bare "lat, lng" text. Once all
 * four coordinates are non-zero, a price request runs, and a successful one starts route and
 * distance requests. A confirmed order is posted, its details saved to preferences, and
 * OnOrderActivity is opened. The form state, the coordinates with 0.0 meaning unset, and the
 * static flags in Constant are shared by all these paths.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import id.ixtanex.siti.R;
import id.ixtanex.siti.activity.MainActivity;
import id.ixtanex.siti.activity.OnOrderActivity;
import id.ixtanex.siti.adapter.AdapterAutoCompletePlace;
import id.ixtanex.siti.event.EventGoogleDirection;
import id.ixtanex.siti.helper.Constant;
import id.ixtanex.siti.helper.HttpClient;
import id.ixtanex.siti.helper.MapsDirectionApi;
import id.ixtanex.siti.model.autocompleteplace.ResponseAutoCompletePlace;
import id.ixtanex.siti.model.data.DataPlace;
import id.ixtanex.siti.model.response.ResponseDistanceMatrix;
import id.ixtanex.siti.model.response.ResponseGetAddress;
import id.ixtanex.siti.model.response.ResponseGetPrice;
import id.ixtanex.siti.model.response.ResponseOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity itself receives button clicks, Play services connection events, camera move and
 * idle events, the map-ready callback and marker taps, so all of that state lives in one set of
 * fields.
 */
public class Taxi extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener{

    /**
     * Stays null until onMapReady. The marker, camera and polyline code below calls it directly,
     * so it relies on running only after the map is ready.
     */
    private GoogleMap myMap;
    private MapFragment mapFragment;

    private SharedPreferences spUserData;
    /**
     * Both are read from the "user_data" preferences in onCreate and are empty strings when
     * missing; userId is sent as the passenger id of the order.
     */
    private String userId, userPhone;
    private String pickUpAddress, dropAddress;
    /**
     * orderPrice holds the text of the last fare response, and "0" until a fare arrives or after
     * uiUnsetPrice. orderNote is set only when the order button is tapped.
     */
    private String orderNote, orderPrice = "0", orderId;
    /**
     * Hold the distance and duration texts from the distance matrix response, and are cleared to
     * empty strings by uiUnsetDistanceAndDuration.
     */
    private String orderDistance, orderDuration;

    //COORDINAT FROM MYMAP
    private double currentLatitude, currentLongitude;

    //COORDINAT FROM USER PICK
    private int formFocused = 0;
    /**
     * A point counts as unset while its coordinates are 0.0. The unset methods write 0.0 back, and
     * the fare request starts only when all four of these fields are non-zero.
     */
    private double pickupLatitude = 0.0;
    private double pickupLongitude = 0.0;
    private double dropLatitude = 0.0;
    private double dropLongitude = 0.0;

    //GOOGLE MAPS API
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built in googleMapsApiInit. getFromLocation is a blocking call that can throw IOException,
     * and the pin methods call it on whichever thread they run on.
     */
    private Geocoder geocoder;

    /**
     * One adapter over one list serves both address fields, so suggestions fetched while typing in
     * one field are also what the other field shows.
     */
    private AdapterAutoCompletePlace placeAdapter;
    /**
     * Refilled only inside a runOnUiThread block in doGetPrice's sibling doGetGooglePlaceInfo, so
     * the adapter never sees the list change off the UI thread.
     */
    private ArrayList<DataPlace> dataPlaces = new ArrayList<>();

    //COUNTDOWN AUTCOMPETEPLACE REQUEST TIME LIMIT
    private CountDownTimer cdRequstPlaceAPI;

    //ALERT DIALOG
    private MaterialDialog mdLoading;

    //VIEW ORNGANIZE
    private CardView layoutFormOrder, layoutBtnOrder;
    private TextView layoutSnackbar, btnSetPickup, btnSetDrop;
    private AutoCompleteTextView etPickUpLocation, etDropOffLocation;
    private EditText etOrderNote;
    private FloatingActionButton fbSearchMyLoc;
    private TextView tvOrderPrice, tvOrderDuration, tvOrderDistance, tvTitleEstimation;
    private ProgressBar pbPickUpLocation, pbDropOffLocation;
    /**
     * Shown while an address field is focused and the camera moves, and hidden again once a point
     * is set or focus leaves both fields.
     */
    private ImageView ivMarkerLocationPicker;
    private Button btnOrderNow;

    //MARKER
    private Marker pickUpMarker, dropOffMarker;

    //POLYLINE GOOGLE DIRECTION
    private Polyline polylineDirection;
    /**
     * Registered in onStart and unregistered in onStop, so route events posted while the activity
     * is stopped are not delivered to it.
     */
    private EventBus eventBus = EventBus.getDefault();

    /**
     * Shared by all three geocoding methods and holds only the result of the most recent lookup.
     */
    private List<Address> geocoderResult;

    private static final String TAG = "MainMenuTaxi";

    /**
     * Runs the once-a-second location retries, each method keeping at most one pending under its
     * own name as token, and the reconnect after a failed connection. onDestroy drops them all.
     */
    private Handler handler = new Handler();

    /**
     * Wrapping the base context lets Calligraphy apply fonts to the views inflated later; the
     * default font itself is configured in viewInit.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Back doesn't simply finish this screen. It starts MainActivity with NEW_TASK and CLEAR_TASK,
     * which replaces the whole task, this activity included.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * mapInit only commits the fragment and asks for the map asynchronously, so the views and
     * listeners set up after it are in place before onMapReady needs them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_taxi);

        // Missing keys give empty strings, not null.
        spUserData = getSharedPreferences("user_data", MODE_PRIVATE);
        userId  = spUserData.getString("user_id", "");
        userPhone = spUserData.getString("user_phone", "");

        mapInit();
        viewInit();
        editTextListenerInit();
        googleMapsApiInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; registering twice without it would make EventBus
        // throw.
        eventBus.register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop keeps route events from arriving once the screen is no
        // longer visible.
        eventBus.unregister(this);
        super.onStop();
    }

    /**
     * Disconnects the Play services client only if it is connected, then cancels every delayed
     * retry.
     */
    @Override
    protected void onDestroy() {
        if (mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }
        // A null token matches every callback and message, so this also stops the reconnect posted
        // without a token in onConnectionFailed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The two set buttons pin whatever camera target onCameraIdle recorded last, and the order
     * button only opens a confirmation dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fb_goto_my_loc:
                gotoMyLocation();
                break;

            case R.id.book_taxi_btn_set_pickup:
               // currentLatitude and currentLongitude are 0.0 until the first onCameraIdle, but
               // the button is visible only after an idle event, so they hold a real target by
               // then.
               pinPickUpLocation(currentLatitude, currentLongitude);
                break;

            case R.id.book_taxi_btn_set_drop:
                pinDropOffLocation(currentLatitude, currentLongitude);
                break;

            case R.id.book_taxi_btn_order:
                // The note is read here, not in doOrder, so what is sent is the text at the moment
                // the button was tapped.
                if (etOrderNote.getText().toString().equals("")){
                    orderNote = " - ";
                }
                else {
                    orderNote = etOrderNote.getText().toString();
                }
                // Nothing is sent yet; doOrder runs only from the dialog's positive button.
                uiMakeMaterialDialogConfrimBooking();
                break;
        }
    }

    /**
     * Nothing waits for the connection; the location methods call getLastLocation on demand and
     * retry on their own when it gives nothing.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Retries the connection after a second, with no limit, so a lasting failure doesn't spin.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // This runnable is posted without a token, so the per-method removals by name leave it
        // alone and only the null-token removal in onDestroy cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGoogleApiClient.connect();
            }
        }, 1000);
    }

    /**
     * Hides both set buttons while the camera moves, so a button is offered only after
     * onCameraIdle has recorded the new target.
     */
    @Override
    public void onCameraMove() {
        if (btnSetPickup.isShown()){
            btnSetPickup.setVisibility(View.GONE);
        }
        if (btnSetDrop.isShown()){
            btnSetDrop.setVisibility(View.GONE);
        }
        // The pin is shown only while an address field is focused (formFocused 1 or 2).
        if (formFocused != 0){
            ivMarkerLocationPicker.setVisibility(View.VISIBLE);
        }
        Log.d(TAG, "onCameraMove");
    }

    @Override
    public void onCameraIdle() {
        // The camera target recorded here is the point the set buttons will pin.
        currentLatitude = myMap.getCameraPosition().target.latitude;
        currentLongitude = myMap.getCameraPosition().target.longitude;

        // formFocused is 1 while the pickup field has focus and 2 for the drop field. With
        // neither, both buttons and the pin are hidden.
        if (formFocused == 1){
            btnSetPickup.setVisibility(View.VISIBLE);
        }
        else if (formFocused == 2){
            btnSetDrop.setVisibility(View.VISIBLE);
        }
        else {
            btnSetPickup.setVisibility(View.GONE);
            btnSetDrop.setVisibility(View.GONE);
            ivMarkerLocationPicker.setVisibility(View.GONE);
        }

        Log.d(TAG, "onCameraIdle, Position> lat: "+currentLatitude+" | lng: "+currentLongitude);
    }

    /**
     * Tapping a marker clears that point and refocuses its field, so the user can choose it again;
     * the focus listener then shows the pin.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // pickUpMarker may be null; equals(null) is false, so the tap then falls through to the
        // drop check.
        if (marker.equals(pickUpMarker)){
            unsetPickupLocation();
            etPickUpLocation.requestFocus();
        }
        else if (marker.equals(dropOffMarker)){
            unsetDropLocation();
            etDropOffLocation.requestFocus();
        }

        // Returning true consumes the tap, so the map's default marker behaviour (centering the
        // camera and opening an info window) does not run.
        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 11 is the request code used both in onMapReady and in getMyLocation, so either
        // request lands here.
        switch (requestCode){
            case 11:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // The map may not be ready yet when the permission answer comes back. If it is,
                    // the rest of the ready path runs now that permission is held.
                    if (myMap!=null){
                        onMapReady(myMap);
                    }
                }
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        myMap = googleMap;
        myMap.setOnMarkerClickListener(this);

        // The request is made only when both permissions are missing; coarse permission alone is
        // enough to continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //ACCESS_LOCATION DENIED
            //Ask for permission
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 11);
            return;
        }

        // The my-location layer and the camera listeners are attached once permission is held:
        // here when the map becomes ready, or after the grant in onRequestPermissionsResult.
        myMap.setMyLocationEnabled(true);
        myMap.getUiSettings().setZoomControlsEnabled(true);
        myMap.getUiSettings().setMyLocationButtonEnabled(false);
        myMap.setOnCameraIdleListener(this);
        myMap.setOnCameraMoveListener(this);

        // Any intent extras at all take the restore path. getDouble gives 0.0 for a missing key,
        // so a bundle without the order keys pins the points at 0.0, 0.0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            setFormToLastOrder(bundle);
        }
        else {
            //SET CAMERA TO MY LOCATION & SET PICKUP LOCATION
            setCameraToMyLocation();
        }
    }

    /**
     * Draws the route that arrives as an EventGoogleDirection; uiSetPolylineDirection keeps only
     * the first route while one is already drawn.
     */
    @Subscribe
    public void onMessageEvent(EventGoogleDirection event){
        uiSetPolylineDirection(event.getPolylineDirection());
    }

    /**
     * myMap is always null here, since only onMapReady sets it and onCreate calls this first.
     */
    private void mapInit() {
        if (myMap == null){
            mapFragment = new MapFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.book_taxi_map, mapFragment)
                    .commit();

            // onMapReady is called once the map is ready, which finishes the map setup.
            mapFragment.getMapAsync(this);
        }
    }

    private void viewInit() {
        // Sets the process-wide Calligraphy default font, which the context wrapped in
        // attachBaseContext uses for views inflated afterwards.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Raleway-R.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        placeAdapter = new AdapterAutoCompletePlace(this, R.layout.layout_list_place, dataPlaces);
        etPickUpLocation = findViewById(R.id.book_taxi_et_pickup_location);
        etPickUpLocation.setAdapter(placeAdapter);
        // Debounces typing. Each change cancels the pending timer, and afterTextChanged starts a
        // new one of 1.5 s. Typing "abc" quickly therefore sends one request, about 1.5 s after
        // the "c".
        etPickUpLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both fields share cdRequstPlaceAPI, so typing in one field also cancels a lookup
                // still pending for the other.
                if (cdRequstPlaceAPI != null)
                    cdRequstPlaceAPI.cancel();
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(final Editable editable) {
                // The one-second tick interval has no effect because onTick is empty; only
                // onFinish matters.
                cdRequstPlaceAPI = new CountDownTimer(1500, 1000) {
                    @Override
                    public void onTick(long l) {}
                    @Override
                    public void onFinish() {
                        // editable is the field's live text, so the length checked is the text at
                        // the end of the 1.5 s. With fewer than three characters, or when focus
                        // has moved away, no request is sent.
                        if (editable.length() > 2 && etPickUpLocation.isFocused()){
                            String stringApi = MapsDirectionApi.makePlaceAutoCompleteUrl(editable.toString());
                            doGetGooglePlaceInfo(stringApi);
                        }
                    }
                };
                cdRequstPlaceAPI.start();
            }
        });
        // Picking a suggestion resolves its place id to coordinates through the Places Geo Data
        // API before the point is set.
        etPickUpLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item comes from the shared adapter; the label joins getPlaceName and
                // getPlaceAddress with ", ".
                DataPlace item = (DataPlace)adapterView.getAdapter().getItem(position);
                getPlacePickUpLatLng(item.getPlaceId(), item.getPlaceName()+", "+item.getPlaceAddress());
            }
        });

        etDropOffLocation = findViewById(R.id.book_taxi_et_drop_location);
        etDropOffLocation.setAdapter(placeAdapter);
        // Works the same way as the pickup watcher, but checks the drop field's focus.
        etDropOffLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (cdRequstPlaceAPI != null)
                    cdRequstPlaceAPI.cancel();
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(final Editable editable) {
                cdRequstPlaceAPI = new CountDownTimer(1500, 1000) {
                    @Override
                    public void onTick(long l) {}
                    @Override
                    public void onFinish() {
                        // The request goes out only if this field still has focus and holds at
                        // least three characters.
                        if (editable.length() > 2 && etDropOffLocation.isFocused()){
                            String stringApi = MapsDirectionApi.makePlaceAutoCompleteUrl(editable.toString());
                            doGetGooglePlaceInfo(stringApi);
                        }
                    }
                };
                cdRequstPlaceAPI.start();
            }
        });
        etDropOffLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DataPlace item = (DataPlace)adapterView.getAdapter().getItem(position);
                // The drop-off point is set only when the Places lookup succeeds.
                getPlaceDropOffLatLng(item.getPlaceId(), item.getPlaceName()+", "+item.getPlaceAddress());
            }
        });

        etOrderNote = findViewById(R.id.book_taxi_et_note);

        pbPickUpLocation = findViewById(R.id.book_taxi_pb_pickup_location);
        pbDropOffLocation = findViewById(R.id.book_taxi_pb_drop_location);

        ivMarkerLocationPicker = findViewById(R.id.book_taxi_marker_location_picker);

        fbSearchMyLoc = findViewById(R.id.fb_goto_my_loc);
        // Each of these buttons is routed to onClick by view id.
        fbSearchMyLoc.setOnClickListener(this);

        btnSetPickup = findViewById(R.id.book_taxi_btn_set_pickup);
        btnSetPickup.setOnClickListener(this);

        btnSetDrop = findViewById(R.id.book_taxi_btn_set_drop);
        btnSetDrop.setOnClickListener(this);

        tvOrderPrice = findViewById(R.id.book_taxi_tv_price);
        tvOrderDistance = findViewById(R.id.book_taxi_tv_distance);
        tvOrderDuration = findViewById(R.id.book_taxi_tv_duration);
        tvTitleEstimation = findViewById(R.id.book_taxi_tv_title_estimation);

        // The order button sits inside layoutBtnOrder, which uiSetPrice shows once a fare is
        // known.
        btnOrderNow = findViewById(R.id.book_taxi_btn_order);
        btnOrderNow.setOnClickListener(this);

        layoutFormOrder = findViewById(R.id.book_taxi_layout_form_order);
        layoutBtnOrder = findViewById(R.id.book_taxi_layout_btn_order);

        layoutSnackbar = findViewById(R.id.book_taxi_layout_snackbar);
    }

    /**
     * Focus decides which point the pin and set buttons act on. Gaining focus on an address field
     * clears that field's point, and losing focus resets formFocused to 0.
     */
    private void editTextListenerInit() {

        etPickUpLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
                    formFocused = 1;
                    // Clearing the point empties the field text. The watcher that this triggers
                    // starts a timer, but empty text never passes the three-character check.
                    unsetPickupLocation();
                    if (btnSetDrop.isShown()){
                        btnSetDrop.setVisibility(View.GONE);
                    }
                    ivMarkerLocationPicker.setVisibility(View.VISIBLE);
                }
                else {
                    // With formFocused back at 0, the next onCameraIdle hides the pin and both set
                    // buttons.
                    formFocused = 0;
                    btnSetPickup.setVisibility(View.GONE);
                }
            }
        });

        etDropOffLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
                    formFocused = 2;
                    unsetDropLocation();
                    if (btnSetPickup.isShown()){
                        btnSetPickup.setVisibility(View.GONE);
                    }
                    ivMarkerLocationPicker.setVisibility(View.VISIBLE);
                    // Focusing the drop field while no pickup is set fills the pickup from the
                    // last known device location. The flag is a static in Constant, so its value
                    // outlives this activity instance.
                    if (!Constant.isPickUpLocSet){
                        setDefaultPickUpLocation();
                    }
                }
                else {
                    formFocused = 0;
                    btnSetDrop.setVisibility(View.GONE);
                }
            }
        });

        etOrderNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
                    // The note field does the same, so an order normally has a pickup even if the
                    // user never touched that field.
                    if (!Constant.isPickUpLocSet){
                        setDefaultPickUpLocation();
                    }
                }
            }
        });
    }

    /**
     * Builds the client once, with the location and place data APIs. connect() is asynchronous,
     * and a failed attempt goes to onConnectionFailed, which retries.
     */
    private void googleMapsApiInit() {
        if (mGoogleApiClient == null){
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(Taxi.this)
                    .addOnConnectionFailedListener(Taxi.this)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .build();
        }
        // A new Geocoder on each call, tied to this activity as its context.
        geocoder = new Geocoder(this);
        if (!mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
        }
    }

    /**
     * Restores a previous order from intent extras. Each pin geocodes at once, and pinning the
     * drop point after the pickup lets the fare request run as soon as both are non-zero.
     */
    private void setFormToLastOrder(Bundle bundle) {
        pinPickUpLocation(bundle.getDouble("order_pick_up_lat"), bundle.getDouble("order_pick_up_lng"));
        pinDropOffLocation(bundle.getDouble("order_drop_off_lat"), bundle.getDouble("order_drop_off_lng"));
        // A missing note key gives an empty note.
        etOrderNote.setText(bundle.getString("order_note", ""));
    }

    /**
     * Gives null in two cases: no location permission (a permission request is then shown), or no
     * last known location yet.
     */
    private Location getMyLocation() {
        Location myLocation = null;

        if (!hasLocationPermission()) {
            //ACCESS_LOCATION DENIED
            //Ask for permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
            return null;
        }

        // The fused provider's last location can be null, for example before any fix has been
        // obtained on the device.
        myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (myLocation != null){
            return myLocation;
        }

        return null;
    }

    /**
     * Either fine or coarse permission counts as held.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Retries every second, with no limit, until a last known location exists, while location
     * permission is held.
     */
    private void gotoMyLocation() {
        // On success the camera centers on the device at zoom 15, and no point is changed.
        Location myLocation = getMyLocation();

        if (myLocation != null){

            myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15
            ));

        }
        else if (hasLocationPermission()) {
            // Retries every second until a location exists. Without permission the request made
            // in getMyLocation waits for the user's answer instead, and a grant runs onMapReady.
            handler.removeCallbacksAndMessages("gotoMyLocation");
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    gotoMyLocation();
                }
            }, "gotoMyLocation", SystemClock.uptimeMillis() + 1000);
        }
    }

    /**
     * Used on first start, when no previous order is restored. It centers the camera and also sets
     * the pickup to the device location. When myMap is still null with a location available, it
     * does nothing and does not retry.
     */
    private void setCameraToMyLocation() {

        Location myLocation = getMyLocation();

        if (myLocation != null){
            if (myMap != null){
                myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15
                ));

                //set pick up to current location
                setDefaultPickUpLocation();
            }
        }
        else if (hasLocationPermission()) {
            // Cancelling any earlier pending call under the same token before posting keeps the
            // retries to one per second rather than letting them pile up.
            handler.removeCallbacksAndMessages("setCameraToMyLocation");
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    setCameraToMyLocation();
                }
            }, "setCameraToMyLocation", SystemClock.uptimeMillis() + 1000);
        }
    }

    /**
     * The progress bar shown belongs to the field focused at call time. When the response has no
     * predictions, the list is left unchanged and the progress bar is hidden all the same.
     */
    private void doGetGooglePlaceInfo(String stringApi){
        // The progress bar is shown before the request is queued, and each path below hides it
        // again.
        uiShowLoadingGetPlaceInfo();
        try {
            HttpClient.getFromGoogleApi(this, stringApi, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uiHideLoadingGetPlaceInfo();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // This callback runs off the UI thread. The list the adapter reads is refilled
                    // on the UI thread, together with its refresh.
                    String responseString = response.body().string();
                    try {
                        // Parsing happens on the callback thread. A missing predictions list makes
                        // size() throw, which the catch below treats like a bad body.
                        final ResponseAutoCompletePlace place = new Gson().fromJson(responseString, ResponseAutoCompletePlace.class);

                        if (place.getPredictions().size()>0){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is replaced, not appended to, so only the
                                    // predictions from the latest response are offered.
                                    dataPlaces.clear();
                                    for (int i = 0; i < place.getPredictions().size(); i++){

                                        String placeId = place.getPredictions().get(i).getPlaceId();
                                        String placeName = place.getPredictions().get(i).getDescription();
                                        // Name and address come from structured_formatting's main
                                        // and secondary texts, and placeName from the prediction's
                                        // description.
                                        String placeSubstring = place.getPredictions().get(i).getStructuredFormatting().getMainText();
                                        String placeAddress = place.getPredictions().get(i).getStructuredFormatting().getSecondaryText();
                                        DataPlace dataPlace = new DataPlace(placeId, placeName, placeSubstring, placeAddress);

                                        dataPlaces.add(dataPlace);
                                    }
                                    // The adapter must be told after the list changes, or the
                                    // dropdown keeps showing the old rows.
                                    placeAdapter.notifyDataSetChanged();

                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    // Hides the keyboard so the refreshed suggestion list is visible. The
                                    // window's token serves whether or not a view still has focus.
                                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                }
                            });
                        }
                    }
                    catch (Throwable t){
                        // An empty or non-JSON body, such as an error page, leaves the list as it is.
                    }
                    // Runs on every response, whatever its content. Its UI block is queued after
                    // the list refresh posted above.
                    uiHideLoadingGetPlaceInfo();
                }
            });
        } catch (IOException e) {
            // HttpClient can throw before the request is queued; the bar is hidden here because no
            // callback will follow.
            uiHideLoadingGetPlaceInfo();
        }

    }

    /**
     * Looks the place up by id and sets the pickup from its coordinates. On a failed status
     * nothing changes, and the field keeps the suggestion text the user picked.
     */
    private void getPlacePickUpLatLng(String placeId, final String placeName){
        Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(@NonNull PlaceBuffer places) {
                if (places.getStatus().isSuccess()){
                    // Takes the first place in the buffer, read before release below.
                    final Place myPlace = places.get(0);
                    LatLng latLng = myPlace.getLatLng();
                    setPickUpLocation(placeName, latLng.latitude, latLng.longitude);
                }
                // The PlaceBuffer must be released after use, on success and on failure alike.
                places.release();
            }
        });
    }

    /**
     * Same lookup as getPlacePickUpLatLng, but it sets the drop-off point.
     */
    private void getPlaceDropOffLatLng(String placeId, final String placeName){
        Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(@NonNull PlaceBuffer places) {
                if (places.getStatus().isSuccess()){
                    final Place myPlace = places.get(0);
                    LatLng latLng = myPlace.getLatLng();
                    setDropOffLocation(placeName, latLng.latitude, latLng.longitude);
                }
                places.release();
            }
        });
    }

    /**
     * Asks the Geocoder for at most one address. With no result, the backend geocoder is tried. An
     * IOException shows an info dialog and leaves the point unset.
     */
    private void pinPickUpLocation(final double latitude, final double longitude){
        try {
            geocoderResult = geocoder.getFromLocation(latitude, longitude, 1);

            if(!geocoderResult.isEmpty()){
                // The label is the first address line, then ", ", then the locality.
                setPickUpLocation(geocoderResult.get(0).getAddressLine(0)+", "+geocoderResult.get(0).getLocality(), latitude, longitude);
            }
            else {
                // "pickup" selects the pickup branch in doGeocodeWithApi; any other state sets the
                // drop-off.
                doGeocodeWithApi("pickup", latitude, longitude);
            }

        } catch (IOException e) {
            uiMakeMaterialDialog(getString(R.string.title_md_info),
                    getString(R.string.content_md_error_get_loc_info),
                    getString(R.string.btn_ok));
        }
    }

    /**
     * Works like pinPickUpLocation but sets the drop-off point.
     */
    private void pinDropOffLocation(final double latitude, final double longitude){
        try {
            geocoderResult = geocoder.getFromLocation(latitude, longitude, 1);

            if(!geocoderResult.isEmpty()){
                setDropOffLocation(geocoderResult.get(0).getAddressLine(0)+", "+geocoderResult.get(0).getLocality(), latitude, longitude);
            }
            else {
                doGeocodeWithApi("dropoff", latitude, longitude);
            }

        } catch (IOException e) {
            uiMakeMaterialDialog(getString(R.string.title_md_info),
                    getString(R.string.content_md_error_get_loc_info),
                    getString(R.string.btn_ok));
        }
    }

    /**
     * Waits for a location fix by retrying every second while permission is held, then geocodes it
     * the same way as pinPickUpLocation.
     */
    private void setDefaultPickUpLocation(){
        // Same geocoding steps as the pin methods, applied to the last known device location. When
        // location permission is missing, it neither sets anything nor retries.
        Location myLocation = getMyLocation();

        if (myLocation != null){
            try {
                geocoderResult = geocoder.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);

                if(!geocoderResult.isEmpty()){
                    setPickUpLocation(geocoderResult.get(0).getAddressLine(0)+", "+geocoderResult.get(0).getLocality(), myLocation.getLatitude(), myLocation.getLongitude());
                }
                else {
                    doGeocodeWithApi("pickup", myLocation.getLatitude(), myLocation.getLongitude());
                }

            } catch (IOException e) {
                uiMakeMaterialDialog(getString(R.string.title_md_info),
                        getString(R.string.content_md_error_get_loc_info),
                        getString(R.string.btn_ok));
            }
        }
        else if (hasLocationPermission()) {
            // The token is this method's name, so its retries are tracked apart from the camera
            // retries.
            handler.removeCallbacksAndMessages("setDefaultPickUpLocation");
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    setDefaultPickUpLocation();
                }
            }, "setDefaultPickUpLocation", SystemClock.uptimeMillis() + 1000);
        }
    }

    /**
     * Every path that sets the pickup ends here, whether Geocoder, backend, place lookup or raw
     * coordinates. It replaces the marker, fills the field, asks for a fare when both points are
     * set, and then drops focus.
     */
    private void setPickUpLocation(String placeName, double latitude, double longitude){

        // Static flag read by the focus listeners to decide whether a default pickup is still
        // needed.
        Constant.isPickUpLocSet = true;
        pickupLatitude = latitude;
        pickupLongitude = longitude;
        pickUpAddress = placeName;

        // Removing the old marker first keeps only one pickup marker on the map.
        if (pickUpMarker != null){
            pickUpMarker.remove();
        }
        pickUpMarker = myMap.addMarker(new MarkerOptions()
                .position(new LatLng(pickupLatitude, pickupLongitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up_marker))
        );

        // setText fires the field's watcher. Because focus is cleared below, the delayed lookup
        // later finds the field unfocused and sends nothing.
        etPickUpLocation.setText(pickUpAddress);

        // For example, with the pickup at -6.2, 106.8 and the drop still 0.0, no fare is
        // requested. Setting the drop then makes all four values non-zero, and that setter sends
        // the request.
        if (pickupLatitude != 0.0 && pickupLongitude != 0.0 && dropLatitude != 0.0 && dropLongitude != 0.0){
            doGetPrice();
        }
        // Clearing focus makes the focus listener set formFocused to 0, so the next camera idle
        // hides the pin and buttons.
        etPickUpLocation.clearFocus();
        uiHidePinMarker();
    }

    /**
     * The drop-off counterpart of setPickUpLocation, with the same order of steps.
     */
    private void setDropOffLocation(String placeName, double latitude, double longitude){

        Constant.isDropOffLocSet = true;
        dropLatitude = latitude;
        dropLongitude = longitude;
        dropAddress = placeName;

        if (dropOffMarker != null){
            dropOffMarker.remove();
        }
        // Adds the drop-off marker with its own icon; onMarkerClick tells the two markers apart by
        // the references kept in these fields.
        dropOffMarker = myMap.addMarker(new MarkerOptions()
                .position(new LatLng(dropLatitude, dropLongitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_off_marker))
        );

        etDropOffLocation.setText(dropAddress);

        if (pickupLatitude != 0.0 && pickupLongitude != 0.0 && dropLatitude != 0.0 && dropLongitude != 0.0){
            doGetPrice();
        }
        etDropOffLocation.clearFocus();
        uiHidePinMarker();
    }

    /**
     * Clears the pickup and everything that depended on it. The fare, estimates and route describe
     * a pair of points, so they go too.
     */
    private void unsetPickupLocation() {

        Constant.isPickUpLocSet = false;
        // The only callers here are UI-thread listeners. There runOnUiThread runs the block at
        // once, so the camera reads the old point before it is zeroed below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Zoom 13 around the old point lets the user pick a new one nearby. When no point
                // was set, the camera stays where it is.
                if (pickupLatitude != 0.0 || pickupLongitude != 0.0){
                    myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            pickupLatitude, pickupLongitude
                    ), 13));
                }
            }
        });

        //UNSET PICKUP LOCATION VAR
        pickupLatitude = 0.0;
        pickupLongitude = 0.0;
        pickUpAddress = "";

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pickUpMarker != null){
                    pickUpMarker.remove();
                }
                // pickUpAddress has just been set to "", so the field is emptied.
                etPickUpLocation.setText(pickUpAddress);

            }
        });

        // The fare is cleared at once and orderPrice goes back to "0", so an order can't reuse an
        // old fare.
        uiUnsetPrice();
        uiUnsetDistanceAndDuration();
        uiUnsetPolylineDirection();

    }

    /**
     * Besides the focus and marker listeners, every fare failure in doGetPrice calls this, so a
     * failed fare clears the drop-off and the user picks it again.
     */
    private void unsetDropLocation() {

        Constant.isDropOffLocSet = false;
        // The old point is kept for the camera move, which may run after the fields are zeroed
        // below when this is called off the UI thread.
        final double oldDropLatitude = dropLatitude, oldDropLongitude = dropLongitude;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (oldDropLatitude != 0.0 || oldDropLongitude != 0.0){
                    myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            oldDropLatitude, oldDropLongitude
                    ), 13));
                }
            }
        });

        //UNSET DROP LOCATION VAR
        dropLatitude = 0.0;
        dropLongitude = 0.0;
        dropAddress = "";

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dropOffMarker != null){
                    dropOffMarker.remove();
                }
                // Emptying the field text also fires the watcher, but empty text never sends a
                // lookup.
                etDropOffLocation.setText("");

            }
        });

        uiUnsetPrice();
        uiUnsetDistanceAndDuration();
        uiUnsetPolylineDirection();

    }

    /**
     * Posts the coordinates to the backend geocode endpoint and sets the chosen point from the
     * returned address. Every failure path sets the point anyway, with the coordinates as its
     * label.
     */
    private void doGeocodeWithApi(final String state, final double latitude, final double longitude){
        JSONObject data = new JSONObject();
        try {
            data.put("passenger_latitude", latitude);
            data.put("passenger_longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "doGeocodeWithApi, data: "+data);

        try {
            // The response callbacks run off the UI thread, so each branch posts its setter back
            // with runOnUiThread.
            HttpClient.post(this, "v1/passenger/geocode", data, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state.equals("pickup")){
                                // The fallback label is the two numbers joined by ", ". For
                                // example, latitude -6.2 and longitude 106.8 give "-6.2, 106.8".
                                setPickUpLocation(""+latitude+", "+longitude, latitude, longitude);
                            }
                            else {
                                setDropOffLocation(""+latitude+", "+longitude, latitude, longitude);
                            }
                        }
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String responseString = response.body().string();
                    Log.d(TAG, "doGeocodeWithApi ON RESPONSE> "+responseString);

                    try {
                        final ResponseGetAddress responseGetAddress = new Gson().fromJson(responseString, ResponseGetAddress.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A 200 code whose address text is "error" counts as a failure,
                                // and the coordinate label is used instead.
                                if (responseGetAddress.getCode() == 200 && !responseGetAddress.getDataAddress().getAddress().equals("error")){
                                    if (state.equals("pickup")){
                                        setPickUpLocation(responseGetAddress.getDataAddress().getAddress(), latitude, longitude);
                                    }
                                    else {
                                        setDropOffLocation(responseGetAddress.getDataAddress().getAddress(), latitude, longitude);
                                    }
                                }
                                else {
                                    if (state.equals("pickup")){
                                        setPickUpLocation(""+latitude+", "+longitude, latitude, longitude);
                                    }
                                    else {
                                        setDropOffLocation(""+latitude+", "+longitude, latitude, longitude);
                                    }
                                }
                            }
                        });
                    }
                    catch (Throwable t){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (state.equals("pickup")){
                                    setPickUpLocation(""+latitude+", "+longitude, latitude, longitude);
                                }
                                else {
                                    setDropOffLocation(""+latitude+", "+longitude, latitude, longitude);
                                }
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {

            // This path runs on the caller's thread, since no callback will come.
            if (state.equals("pickup")){
                setPickUpLocation(""+latitude+", "+longitude, latitude, longitude);
            }
            else {
                setDropOffLocation(""+latitude+", "+longitude, latitude, longitude);
            }

        }
    }

    /**
     * Asks the backend for the fare between the two points and shows a loading dialog that the
     * user can't cancel. On success the dialog stays up until the distance matrix callback hides
     * it; each failure path hides it itself.
     */
    private void doGetPrice(){
        JSONObject data = new JSONObject();
        try {
            data.put("latitude_from", pickupLatitude);
            data.put("longitude_from", pickupLongitude);
            data.put("latitude_to", dropLatitude);
            data.put("longitude_to", dropLongitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shown before the request is queued, so every path below has to end with uiHideLoading.
        uiShowLoading(getString(R.string.title_md_get_price));
        Log.d(TAG, "doGetPrice is RUNNING, with data = "+data.toString());
        // A static flag in Constant that is true while a fare request is in flight; every path
        // below sets it back to false.
        Constant.isGettingPrice = true;
        try {
            HttpClient.post(this, "v1/order/price", data, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "doGetPrice status : FAILED TO GET RESPONSE");
                    Constant.isGettingPrice = false;
                    uiHideLoading();
                    uiMakeToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    Log.d(TAG, "doGetPrice status : SUCCESS GET RESPONSE");
                    Log.d(TAG, "doGetPrice Response : "+responseString);

                    try {
                        ResponseGetPrice responseGetPrice = new Gson().fromJson(responseString, ResponseGetPrice.class);
                        // Both the code and the exact message text must match before the fare is
                        // accepted.
                        if (responseGetPrice.getCode() == 200 && responseGetPrice.getMessage().equals("here is the price")){
                            // The route and distance requests start only after the backend has
                            // accepted the pair of points.
                            doGetGoogleDirection();
                            doGetDistanceMatrix();

                            uiSetCameraToOrderRoute();
                            // Also stores the fare text in orderPrice, which doOrder sends later.
                            uiSetPrice(responseGetPrice.getData().getOrderPrice());
                        }
                        else if (responseGetPrice.getCode() == 200 && responseGetPrice.getMessage().equals("too_far")){
                            uiMakeToast(getString(R.string.notif_error_distance_too_far)
                                    +" "+responseGetPrice.getData().getOrderDistanceLimit(), Toast.LENGTH_LONG);
                            unsetDropLocation();
                            uiHideLoading();
                        }
                        else {
                            uiMakeToast(getString(R.string.notif_fail_get_fare), Toast.LENGTH_LONG);
                            unsetDropLocation();
                            uiHideLoading();
                        }
                        // Reached after any of the three branches above, so the flag is reset
                        // whatever the message was.
                        Constant.isGettingPrice = false;

                    }
                    catch (Throwable t){
                        Constant.isGettingPrice = false;
                        uiMakeToast(getString(R.string.notif_fail_get_fare), Toast.LENGTH_LONG);
                        unsetDropLocation();
                        uiHideLoading();
                    }
                }
            });
        } catch (IOException e) {
            Log.d(TAG, "doGetPrice FAILED TO RUN");
            Constant.isGettingPrice = false;
            uiMakeToast(getString(R.string.notif_fail_get_fare), Toast.LENGTH_LONG);
            unsetDropLocation();
            uiHideLoading();
        }
    }

    /**
     * Fetches driving directions between the two points. Parsing is handed to
     * MapsDirectionApi.ParsingJsonDirectionTask, and the route drawn on the map is the one
     * received by onMessageEvent.
     */
    private void doGetGoogleDirection(){
        Log.d(TAG, "doGetGoogleDirection is RUNNING");
        try {
            String stringApi = MapsDirectionApi.makeDirectionUrl(pickupLatitude, pickupLongitude, dropLatitude, dropLongitude);
            HttpClient.getFromGoogleApi(this, stringApi, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "doGetGoogleDirection status : FAILED TO GET RESPONSE");
                    // A failure here does not close the loading dialog; the distance matrix
                    // callback does that.
                    uiMakeToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    new MapsDirectionApi.ParsingJsonDirectionTask().execute(responseString);
                }
            });
        } catch (IOException e) {
            // A URL or client error here only logs, and no route is drawn.
            e.printStackTrace();
        }
    }

    /**
     * Reads the distance and duration texts of the first element in the first row. A missing row,
     * element or field throws inside the try, and the catch clears the estimates.
     */
    private void doGetDistanceMatrix(){
        Log.d(TAG, "doGetDistanceMatrix is RUNNING");
        try {
            String stringApi = MapsDirectionApi.makeDistanceMatrixUrl(pickupLatitude, pickupLongitude, dropLatitude, dropLongitude);
            HttpClient.getFromGoogleApi(this, stringApi, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "doGetDistanceMatrix status : FAILED TO GET RESPONSE");
                    uiHideLoading();
                    uiMakeToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    try {
                        ResponseDistanceMatrix distanceMatrix = new Gson().fromJson(responseString, ResponseDistanceMatrix.class);

                        orderDistance = distanceMatrix.getRows().get(0).getElements().get(0).getDistance().getDistanceText();
                        orderDuration = distanceMatrix.getRows().get(0).getElements().get(0).getDuration().getDurationText();
                        // Hiding here ends the loading dialog that doGetPrice opened on the
                        // success path.
                        uiHideLoading();
                        uiSetDistanceAndDuration(orderDistance, orderDuration);
                    }
                    catch (Throwable t){
                        Log.d(TAG, "doGetDistanceMatrix failed to parsing response");
                        uiHideLoading();
                        uiUnsetDistanceAndDuration();
                    }
                }
            });
        } catch (IOException e) {
            uiHideLoading();
        }
    }

    /**
     * The note is the one the order button took, " - " when the field was empty. orderPrice is the
     * string from the last price response.
     */
    private void doOrder(){
        // Coordinates and labels come straight from the fields, so they describe whatever points
        // are set when the dialog is confirmed.
        JSONObject data = new JSONObject();
        try {
            data.put("order_id_passenger", userId);
            data.put("order_latitude_from", pickupLatitude);
            data.put("order_longitude_from", pickupLongitude);
            data.put("order_latitude_to", dropLatitude);
            data.put("order_longitude_to", dropLongitude);
            data.put("order_location_from", pickUpAddress);
            data.put("order_location_to", dropAddress);
            data.put("order_note", orderNote);
            data.put("order_price", orderPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Posts the order to the backend. Only code 200 with the exact message "Order success"
            // counts as placed.
            HttpClient.post(this, "v1/order/new", data, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uiMakeToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    try {
                        ResponseOrder responseOrder = new Gson().fromJson(responseString, ResponseOrder.class);
                        if (responseOrder.getCode() == 200 && responseOrder.getMessage().equals("Order success")){
                            // A null order id throws while being unboxed in doOrderSuccess; the
                            // catch below turns that into the failure toast.
                            doOrderSuccess(responseOrder.getDataOrderId().getOrderId());
                        }
                        else {
                            uiMakeToast(getString(R.string.notif_fail_to_make_order), Toast.LENGTH_SHORT);
                        }
                    }
                    catch (Throwable t){
                        // An empty or non-JSON body, such as an error page.
                        uiMakeToast(getString(R.string.notif_fail_to_make_order), Toast.LENGTH_SHORT);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            uiMakeToast(getString(R.string.notif_fail_to_make_order), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Saves the order to the "order_data" preferences, coordinates as strings, then opens
     * OnOrderActivity in a fresh task.
     */
    private void doOrderSuccess(Integer orderId){
        SharedPreferences spOrderData = getSharedPreferences("order_data", MODE_PRIVATE);
        SharedPreferences.Editor edOrderData = spOrderData.edit();

        edOrderData.putInt("order_id", orderId);
        edOrderData.putString("order_price", orderPrice);
        edOrderData.putString("order_pick_up_lat", String.valueOf(pickupLatitude));
        edOrderData.putString("order_pick_up_lng", String.valueOf(pickupLongitude));
        edOrderData.putString("order_drop_off_lat", String.valueOf(dropLatitude));
        edOrderData.putString("order_drop_off_lng", String.valueOf(dropLongitude));
        // The note is saved from the field, so an empty note is stored as "" here even though " -
        // " was sent.
        edOrderData.putString("order_note", etOrderNote.getText().toString());

        // apply() writes in the background, so the activity starts without waiting for the disk
        // write.
        edOrderData.apply();

        Intent intent = new Intent(this, OnOrderActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen, so Back from the order screen can't return
        // to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    private void uiSetCameraToOrderRoute() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fits both markers in view. If either one is missing, the camera stays where it
                // is.
                if (pickUpMarker != null && dropOffMarker != null){
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    boundsBuilder.include(pickUpMarker.getPosition());
                    boundsBuilder.include(dropOffMarker.getPosition());
                    LatLngBounds bounds = boundsBuilder.build();

                    // This form takes an explicit 512 by 512 pixel area with zero padding, which
                    // does not depend on the map view's layout size.
                    myMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 512, 512, 0));
                }
            }
        });
    }

    private void uiHidePinMarker() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivMarkerLocationPicker.setVisibility(View.GONE);
            }
        });
    }

    private void uiSetPrice(final String orderPrice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fade only shows when the alpha was below 1; uiUnsetPrice hides these views
                // without resetting their alpha.
                layoutBtnOrder.animate().alpha(1.0f).setDuration(1000);
                layoutBtnOrder.setVisibility(View.VISIBLE);
                tvOrderPrice.animate().alpha(1.0f).setDuration(1000);
                tvOrderPrice.setVisibility(View.VISIBLE);
                tvOrderPrice.setText(orderPrice);
            }
        });

        // Set on the calling thread right away, while the text update is posted to the UI thread.
        this.orderPrice = orderPrice;
    }

    private void uiUnsetPrice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //unset price
                tvOrderPrice.setVisibility(View.GONE);
                layoutBtnOrder.setVisibility(View.GONE);
            }
        });

        // "0" marks that no fare is known.
        orderPrice = "0";
    }

    private void uiSetDistanceAndDuration(final String orderDistance, final String orderDuration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Also shows the order button container, which uiSetPrice has normally shown
                // already.
                layoutBtnOrder.setVisibility(View.VISIBLE);
                tvTitleEstimation.setVisibility(View.VISIBLE);
                tvOrderDuration.setVisibility(View.VISIBLE);
                tvOrderDistance.setVisibility(View.VISIBLE);
                tvOrderDuration.setText(getString(R.string.title_duration) + " : " + orderDuration);
                tvOrderDistance.setText(getString(R.string.title_distance) + " : " +orderDistance);
            }
        });
    }

    private void uiUnsetDistanceAndDuration() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //unset distance and duration
                tvTitleEstimation.setVisibility(View.GONE);
                tvOrderDuration.setVisibility(View.GONE);
                tvOrderDistance.setVisibility(View.GONE);
            }
        });

        orderDuration = "";
        orderDistance = "";
    }

    /**
     * Runs on whatever thread delivers the event. A route is added only when none is drawn, so
     * later routes are dropped until uiUnsetPolylineDirection clears the current one.
     */
    private void uiSetPolylineDirection(PolylineOptions polylineDirection) {
        if (this.polylineDirection == null){
            this.polylineDirection = myMap.addPolyline(polylineDirection);
        }
    }

    private void uiUnsetPolylineDirection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (polylineDirection != null){
                    polylineDirection.remove();
                    // Setting the field back to null lets the next route event draw again.
                    polylineDirection = null;
                }
            }
        });
    }

    /**
     * Toasts are posted to the UI thread so that callers on okhttp threads can use this too.
     */
    private void uiMakeToast(final String toastMessage, final int toastLength) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(Taxi.this, toastMessage, toastLength);
                toast.show();
            }
        });
    }

    /**
     * Each call builds a new dialog and overwrites mdLoading, so uiHideLoading can only dismiss
     * the latest one.
     */
    private void uiShowLoading(final String mdTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialDialog.Builder mdBuilder = new MaterialDialog.Builder(Taxi.this)
                        .cancelable(false)
                        .title(mdTitle)
                        .content(getString(R.string.content_md_please_wait))
                        .progress(true, 0);
                mdLoading = mdBuilder.show();
            }
        });
    }

    private void uiHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checking for null and isShowing lets failure paths call this even when no dialog
                // is up.
                if (mdLoading!=null && mdLoading.isShowing()){
                    mdLoading.dismiss();
                }
            }
        });
    }

    /**
     * formFocused is read when the block runs on the UI thread. With neither field focused, no bar
     * is shown.
     */
    private void uiShowLoadingGetPlaceInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (formFocused == 1){
                    pbPickUpLocation.setVisibility(View.VISIBLE);
                }
                else if (formFocused == 2){
                    pbDropOffLocation.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Both progress bars are hidden: the field that asked may have lost focus since.
     */
    private void uiHideLoadingGetPlaceInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbPickUpLocation.setVisibility(View.GONE);
                pbDropOffLocation.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The dialog is built on the caller's thread and shown on the UI thread. Its single button
     * only dismisses it.
     */
    private void uiMakeMaterialDialog(String title, String content, String textPositive){
        final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .cancelable(true)
                .title(title)
                .content(content)
                .positiveText(textPositive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.show();
            }
        });
    }

    /**
     * Yes dismisses the dialog and sends the order, and No only dismisses it. Cancelling by
     * touching outside or pressing Back sends nothing.
     */
    private void uiMakeMaterialDialogConfrimBooking(){
        final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .cancelable(true)
                .title(getString(R.string.title_md_order_confirmation))
                .content(getString(R.string.content_md_order_confirm))
                .positiveText(getString(R.string.btn_yes))
                .negativeText(getString(R.string.btn_no))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        doOrder();
                    }
                })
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
                mDialog.show();
            }
        });
    }

}
