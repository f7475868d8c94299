/*
 * Shows a Google map of parking areas around the device. onCreate starts the map fragment and
 * builds a GoogleApiClient, onStart connects it, and onConnected asks for a location, polling once
 * a second until one exists. With a fix it centres the camera and requests the parking endpoint.
 * The callback runs off the UI thread, and it either replaces the map's markers with one per area
 * or shows an indefinite snackbar whose try-again action sends the request again. The handler
 * carries the poll, the reconnect and a marker step that waits for the map, and onStop drops all
 * three.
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
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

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
import id.ixtanex.siti.model.data.DataParkingArea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class Parking extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    // map & markers
    private GoogleMap myMap;
    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop; it supplies the
     * last known location.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the entry being read by fetchParkingAreaMarker; each entry overwrites it.
     */
    DataParkingArea parkingArea;
    /**
     * Markers for the current response, cleared together with the map before each new set is
     * added.
     */
    List<Marker> markers = new ArrayList<>();
    MapFragment mapFragment;
    // runs the location poll and the reconnect after a failure; both stop while the screen is hidden
    private final Handler handler = new Handler();

    /**
     * Anchor view for every snackbar on this screen.
     */
    @BindView(R.id.menu_parking_tv_snackbar)
    TextView snackbarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_parking);
        ButterKnife.bind(this);

        mapInit();
        googleApiInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only when not already connected, so a client that is still connected is not
        // asked twice.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // A poll still waiting for a fix stops here; onConnected starts it again after onStart.
        handler.removeCallbacksAndMessages(null);
        // Disconnects only a connected client, which lets the next onStart connect again.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Each connection centres the camera again and sends a new request, so each return to the
     * screen refreshes the parking areas.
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
     * Stores the map. If neither location permission is granted, it asks for fine location with
     * request code 11 and returns before turning on the my-location layer, zoom controls and
     * location button.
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
        myMap.getUiSettings().setZoomControlsEnabled(true);
        myMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Puts a new MapFragment into the map container and asks for its map asynchronously. myMap is
     * still null when onCreate calls this.
     */
    private void mapInit() {
        if (myMap == null) {
            mapFragment = new MapFragment();
            getFragmentManager().beginTransaction().replace(R.id.menu_parking_map, mapFragment).commit();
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
     * Returns any last known location, whatever its accuracy, or null. With neither location
     * permission, it asks for fine location with request code 11 and returns null.
     */
    private Location getMyLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
            return null;
        }
        Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (loc != null) {
            return loc;
        }
        return null;
    }

    /**
     * With a fix, the request is sent even while myMap is still null, because
     * fetchParkingAreaMarker waits for the map.
     */
    private void setCameraToMyLocation() {
        Location loc = getMyLocation();
        if (loc != null) {
            if (myMap != null) {
                LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
            doRequestSearchParking(loc);
        } else {
            // retry until a location is available; without permission the poll waits without asking
            // again, as onMapReady and the first look have asked already
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ActivityCompat.checkSelfPermission(Parking.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(Parking.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        handler.postDelayed(this, 1000);
                    } else {
                        setCameraToMyLocation();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sends a GET to v1/parking with the fix's latitude and longitude. No loading snackbar is
     * shown here; only the outcome is shown.
     */
    private void doRequestSearchParking(Location myLoc) {
        try {
            HttpClient.get(this, "v1/parking?latitude=" + myLoc.getLatitude() +
                    "&longitude=" + myLoc.getLongitude(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uifailGetParkingArea();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once into a string, which is then parsed below.
                    String responseStr = response.body().string();
                    try {
                        Ason ason = new Ason(responseStr);
                        // A reply without a code counts as 500, so it takes the failure branch.
                        int errCode = ason.get("code", 500);
                        if (errCode == 200) {
                            AsonArray parkingAreaArray = ason.get("data");
                            // An empty data array shows the not-found snackbar with its try-again
                            // action.
                            if (parkingAreaArray.size() == 0) {
                                uiParkingAreaNotFound();
                            } else {
                                // Passes the array on as a JSON string, which
                                // fetchParkingAreaMarker parses again.
                                fetchParkingAreaMarker(String.valueOf(parkingAreaArray));
                            }
                        } else {
                            // non-200 response code
                            uifailGetParkingArea();
                        }
                    } catch (RuntimeException e) {
                        // A body that is not JSON, or a 200 without a "data" array, is a failure.
                        uifailGetParkingArea();
                    }
                }
            });
        } catch (IOException e) {
            // A failure before any reply shows the same try-again snackbar as a network failure.
            uifailGetParkingArea();
        }
    }

    /**
     * Replaces the markers, on the UI thread, with one per parking area. Each marker's tag is its
     * index within this response.
     */
    private void fetchParkingAreaMarker(String parkingAreaData) {
        final AsonArray parkingAreasArray = new AsonArray(parkingAreaData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An answer that comes before the map is handed over waits for it.
                if (myMap == null) {
                    // Posts this same runnable again after 100 ms until the map exists; onStop's
                    // removeCallbacksAndMessages drops it, and the next onConnected sends a fresh
                    // request.
                    handler.postDelayed(this, 100);
                    return;
                }
                // A new answer (after a return to the screen or a retry) replaces the old markers.
                myMap.clear();
                markers.clear();
                for (int i = 0; i < parkingAreasArray.size(); i++) {
                    parkingArea = (DataParkingArea) parkingAreasArray.get(i, DataParkingArea.class);

                    // Each marker sits at the entry's parking latitude and longitude and is titled
                    // with its parking name.
                    LatLng areaLatLng = new LatLng(parkingArea.getParking_latitude(), parkingArea.getParking_longitude());
                    Marker areaMarker = myMap.addMarker(new MarkerOptions()
                            .position(areaLatLng)
                            .title(parkingArea.getParking_name())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_parking))
                    );
                    areaMarker.setTag(i);
                    markers.add(areaMarker);
                }
            }
        });
    }

    /**
     * Shows an indefinite not-found snackbar. Its try-again action sends the request again and
     * dismisses the snackbar only when a fix exists. With no fix, the tap does nothing and the
     * snackbar stays.
     */
    private void uiParkingAreaNotFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Snackbar snackbarParkingAreaNotFound = Snackbar.make(snackbarLayout, getString(R.string.notif_parking_area_not_found), Snackbar.LENGTH_INDEFINITE);
                snackbarParkingAreaNotFound.setAction(getString(R.string.btn_try_again), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getMyLocation() != null) {
                            doRequestSearchParking(getMyLocation());
                            snackbarParkingAreaNotFound.dismiss();
                        }
                    }
                });
                snackbarParkingAreaNotFound.show();
            }
        });
    }

    /**
     * Shows an indefinite server-failure snackbar whose try-again action works like the not-found
     * one: it retries and dismisses only when a fix exists.
     */
    private void uifailGetParkingArea() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Snackbar snackbarFailGetParkingArea = Snackbar.make(snackbarLayout, getString(R.string.notif_error_server_not_response), Snackbar.LENGTH_INDEFINITE);
                snackbarFailGetParkingArea.setAction(getString(R.string.btn_try_again), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getMyLocation() != null) {
                            doRequestSearchParking(getMyLocation());
                            snackbarFailGetParkingArea.dismiss();
                        }
                    }
                });
                snackbarFailGetParkingArea.show();
            }
        });
    }
}
