/*
 * Shows a Google map centred on the device and, on a search, asks the server for places near that
 * spot that match a typed keyword, then marks each result on the map. onCreate starts the map
 * fragment and builds a GoogleApiClient, onStart connects it, and onConnected moves the camera
 * once getMyLocation returns a fix, polling on the handler until it does. A tap on the search
 * button needs a fix and a keyword of three or more characters. It then clears the map, shows an
 * indefinite loading snackbar and sends the request. The OkHttp callback runs off the UI thread,
 * so it hides the loading snackbar and shows markers, a not-found snackbar or a failure snackbar
 * through runOnUiThread helpers.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.ason.Ason;
import com.afollestad.ason.AsonArray;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import id.ixtanex.siti.R;
import id.ixtanex.siti.helper.HttpClient;
import id.ixtanex.siti.model.data.DataNearbyPlace;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class NearbyPlace extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    private static final String TAG = "NearbyPlace";

    // map & markers
    private GoogleMap myMap;
    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop; getMyLocation reads
     * the last known location through it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the entry being read by fetchNearbyPlaceMarker; each entry of a response overwrites
     * it.
     */
    private DataNearbyPlace nearbyPlace;
    /**
     * Markers added for search results, in the order added; each marker's tag is its index within
     * its own response.
     */
    List<Marker> markers = new ArrayList<>();
    /**
     * The fragment that holds the map; its map reaches onMapReady asynchronously.
     */
    private MapFragment mapFragment;
    // runs the location poll and the reconnect after a failure; both stop while the screen is hidden
    private final Handler handler = new Handler();

    // snackbar
    private Snackbar snackbarGetNearby, snackbarFailGetNearby, snackbarNearbyPlaceNotFound;

    /**
     * Anchor view for every snackbar on this screen.
     */
    @BindView(R.id.menu_nearby_place_tv_snackbar)
    TextView snackbarLayout;
    /**
     * Source of the search keyword, read as plain text on each tap.
     */
    @BindView(R.id.menu_nearby_et_search_place)
    EditText metSearchNearby;
    @BindView(R.id.menu_nearby_ib_search_place)
    ImageButton btnSearchNearby;

    /**
     * Runs on a tap of the search button. With no fix it shows a toast, but a fix with a keyword
     * of two or fewer characters does nothing at all. Example: "ab" has length 2 and is ignored,
     * while "abc" has length 3 and is sent.
     */
    @OnClick(R.id.menu_nearby_ib_search_place)
    public void searchNearby() {
        Location myLoc = getMyLocation();
        if (myLoc != null) {
            String keyword = metSearchNearby.getText().toString();
            if (keyword.length() > 2) {
                if (myMap != null) {
                    myMap.clear(); // remove previous markers
                }
                hideSoftInputKeyboard();
                // Runs before the request so snackbarGetNearby is set when uiHideLoading runs in
                // the callback; on the UI thread runOnUiThread runs this at once.
                uiShowLoading();
                doRequestSearchNearby(keyword, myLoc);
            }
        } else {
            Toast.makeText(NearbyPlace.this, getString(R.string.toast_error_get_loc_info), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only sets things up; the client first connects in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_nearby_place);
        ButterKnife.bind(this);

        mapInit();
        googleApiInit();
    }

    @Override
    protected void onStart() {
        // Connects before super.onStart; the result arrives later in onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
        super.onStart();
    }


    @Override
    protected void onStop() {
        // A poll still waiting for a fix stops here; onConnected starts it again after onStart.
        handler.removeCallbacksAndMessages(null);
        // Disconnects on each stop, so each later start leads to a fresh onConnected.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Each connection, including the one after each onStart, centres the camera again.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        setCameraToMyLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Asks the client to connect again at once after a suspension.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Tries again after a second, not at once, so a lasting failure doesn't spin.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGoogleApiClient.connect();
            }
        }, 1000);
    }

    /**
     * Stores the map for camera moves and markers. If neither fine nor coarse location is granted,
     * it asks for fine location with request code 11 and returns, so the my-location layer and its
     * button stay off.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        myMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
            return;
        }
        myMap.setMyLocationEnabled(true);
        myMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Puts a new MapFragment into the map container and asks for its map asynchronously. myMap is
     * still null when onCreate calls this.
     */
    private void mapInit() {
        if (myMap == null) {
            mapFragment = new MapFragment();
            getFragmentManager().beginTransaction().replace(R.id.menu_nearby_place_map, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Builds the client with the location services API, with this activity as the listener for
     * connections and failures.
     */
    private void googleApiInit() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Returns the fused provider's last known location only when its accuracy is under 50 metres,
     * and null otherwise. With neither location permission, it asks for fine location with request
     * code 11 and returns null. Example: a fix with accuracy 30 is returned, and one with 80 gives
     * null, so the caller keeps polling.
     */
    private Location getMyLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
            return null;
        }
        Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (loc != null) {
            if (loc.getAccuracy() < 50) {
                return loc;
            }
        }
        return null;
    }

    /**
     * Moves the camera to the fix at zoom 15 when both the fix and the map exist.
     */
    private void setCameraToMyLocation() {
        Location myLoc = getMyLocation();
        if (myLoc != null) {
            if (myMap != null) {
                LatLng latLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
                myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
        } else {
            // retry until a location is available
            // Polls once per 1000 ms on the thread that created the Handler, until getMyLocation
            // returns a fix. Without permission the poll waits without asking again, as onMapReady
            // and the first look have asked already.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ActivityCompat.checkSelfPermission(NearbyPlace.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(NearbyPlace.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        handler.postDelayed(this, 1000);
                    } else {
                        setCameraToMyLocation();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sends a GET to v1/nearby with the fix's latitude and longitude and the keyword, URL-encoded
     * as UTF-8, as query parameters. Example: "gas station" is sent as query=gas+station.
     */
    private void doRequestSearchNearby(String keyword, Location myLoc) {

        try {
            HttpClient.get(NearbyPlace.this, "v1/nearby?" +
                    "latitude=" + myLoc.getLatitude() + "&longitude=" + myLoc.getLongitude() +
                    "&query=" + URLEncoder.encode(keyword, "UTF-8"), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uiHideLoading();
                    uiFailGetNearbyPlace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once into a string, which is then parsed below.
                    String responseStr = response.body().string();
                    try {
                        Ason ason = new Ason(responseStr);
                        // A reply without a code counts as 500, so it takes the failure branch.
                        int errCode = ason.get("code", 500);
                        // Loading is hidden for every reply that parses, before the outcome is
                        // shown.
                        uiHideLoading();
                        if (errCode == 200) {
                            AsonArray nearbyPlaceArray = ason.get("data");
                            // An empty data array shows the not-found snackbar and adds no
                            // markers.
                            if (nearbyPlaceArray.size() == 0) {
                                uiNearbyPlaceNotFound();
                            } else {
                                // Passes the array on as a JSON string, which
                                // fetchNearbyPlaceMarker parses again.
                                fetchNearbyPlaceMarker(String.valueOf(nearbyPlaceArray));
                            }
                        } else {
                            // non-200 response code
                            uiFailGetNearbyPlace();
                        }
                    } catch (RuntimeException e) {
                        // A body that is not JSON, or a 200 without a "data" array, is a failure.
                        uiHideLoading();
                        uiFailGetNearbyPlace();
                    }
                }
            });
        } catch (IOException e) {
            // A failure before any reply hides the loading snackbar and shows the failure
            // snackbar, the same as a network failure.
            uiHideLoading();
            uiFailGetNearbyPlace();
        }
    }

    /**
     * Parses the array string and, on the UI thread, adds one marker per entry at its place
     * latitude and longitude, titled with its place name. New markers join whatever is already on
     * the map; searchNearby clears the map before each request. Example: a three-entry response
     * gives markers tagged 0, 1 and 2.
     */
    private void fetchNearbyPlaceMarker(String nearbyPlaceData) {
        final AsonArray nearbyPlaceArray = new AsonArray(nearbyPlaceData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < nearbyPlaceArray.size(); i++) {
                    nearbyPlace = (DataNearbyPlace) nearbyPlaceArray.get(i, DataNearbyPlace.class);

                    LatLng areaLatLng = new LatLng(nearbyPlace.getPlace_latitude(), nearbyPlace.getPlace_longitude());
                    Marker areaMarker = myMap.addMarker(new MarkerOptions()
                            .position(areaLatLng)
                            .title(nearbyPlace.getPlace_name())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_nearby_place))
                    );
                    areaMarker.setTag(i);
                    markers.add(areaMarker);
                }
            }
        });
    }

    /**
     * Shows a long not-found snackbar on the UI thread, since the network callback calls this.
     */
    private void uiNearbyPlaceNotFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarNearbyPlaceNotFound = Snackbar.make(snackbarLayout, getString(R.string.notif_nearby_place_not_found), Snackbar.LENGTH_LONG);
                snackbarNearbyPlaceNotFound.show();
            }
        });
    }

    /**
     * Hides the keyboard through the focused view's window token; it does nothing when no view has
     * focus.
     */
    private void hideSoftInputKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Dismisses the loading snackbar made by uiShowLoading if it is still shown or queued.
     */
    private void uiHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (snackbarGetNearby.isShownOrQueued()) {
                    snackbarGetNearby.dismiss();
                }
            }
        });
    }

    /**
     * Shows a long failure snackbar with no action; the user retries by searching again.
     */
    private void uiFailGetNearbyPlace() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarFailGetNearby = Snackbar.make(snackbarLayout, getString(R.string.notif_fail_get_nearby_place), Snackbar.LENGTH_LONG);
                snackbarFailGetNearby.show();
            }
        });
    }

    /**
     * The loading snackbar is indefinite, so it stays until uiHideLoading dismisses it.
     */
    private void uiShowLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarGetNearby = Snackbar.make(snackbarLayout, getString(R.string.notif_loading_get_nearby_place), Snackbar.LENGTH_INDEFINITE);
                snackbarGetNearby.show();
            }
        });
    }
}
