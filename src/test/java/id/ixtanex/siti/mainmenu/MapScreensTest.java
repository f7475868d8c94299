/*
 * Exercises the Parking and NearbyPlace map screens with a signed-in app and a device location set
 * through TestSupport. The tests wait for markers or snackbars, then check the camera target,
 * marker titles in order, or notice texts, including retries from a snackbar action and failures
 * while the gateway is down. waitsForAFixOnlyWhileShown holds one lifecycle scenario that both
 * screens run: no fix, a single permission request, and a camera that moves only after the screen
 * is resumed.
 */
package id.ixtanex.siti.mainmenu;

import static id.ixtanex.siti.TestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.mainmenu.NearbyPlace;
import id.ixtanex.siti.activity.mainmenu.Parking;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J14 parking areas around the device and J15 nearby places matching a keyword. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * The fix most tests use; the parking test expects the camera on exactly these coordinates.
     */
    private static final double MONAS_LAT = -6.1754, MONAS_LNG = 106.8272;

    private static List<String> titles(GoogleMap map) {
        // The titles keep the map's marker order, so the string comparisons below check order as
        // well as content.
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void parkingCentresOnTheDeviceAndMarksTheAreasAround() throws Exception {
        TestSupport.signedInApp();
        // Parking accepts a third argument of 200, far above the 50 that NearbyPlace refuses later
        // in this class.
        TestSupport.setDeviceLocation(MONAS_LAT, MONAS_LNG, 200);
        Parking parking = Robolectric.buildActivity(Parking.class).setup().get();
        // Four markers are expected around this fix; the map is looked up again inside the lambda
        // on each check.
        TestSupport.waitFor(() -> map(parking, R.id.menu_parking_map).getMarkers().size() == 4);
        GoogleMap map = map(parking, R.id.menu_parking_map);
        assertEquals(MONAS_LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(MONAS_LNG, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals("Parkir IRTI Monas", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void noParkingAreaNearOffersARetryThatLooksAgainFromTheNewFix() throws Exception {
        TestSupport.signedInApp();
        // A fix with no parking area near it, so the first lookup ends with the not-found snackbar
        // and its action.
        TestSupport.setDeviceLocation(-6.5976, 106.7996, 10);
        Parking parking = Robolectric.buildActivity(Parking.class).setup().get();
        TestSupport.waitFor(() -> Snackbars.texts(parking).contains(parking.getString(R.string.notif_parking_area_not_found)));

        // Moving the fix before pressing retry checks that the retry reads the device location
        // again instead of reusing the first fix.
        TestSupport.setDeviceLocation(MONAS_LAT, MONAS_LNG, 10);
        TestSupport.withGatewayDown(() -> {   // an error page in place of the reply: a failure, with its retry
            // While the gateway is down the retry must fail with the server notice, and that
            // snackbar must again carry an action for the retry below.
            Snackbars.action(parking).performClick();
            TestSupport.waitFor(() -> Snackbars.texts(parking).contains(parking.getString(R.string.notif_error_server_not_response)));
        });
        Snackbars.action(parking).performClick();
        TestSupport.waitFor(() -> map(parking, R.id.menu_parking_map).getMarkers().size() == 4);
    }

    @Test
    public void nearbySearchReplacesTheMarkersWithTheMatchingPlaces() throws Exception {
        TestSupport.signedInApp();
        TestSupport.setDeviceLocation(MONAS_LAT, MONAS_LNG, 20);
        NearbyPlace nearby = Robolectric.buildActivity(NearbyPlace.class).setup().get();
        EditText keyword = nearby.findViewById(R.id.menu_nearby_et_search_place);
        GoogleMap map = map(nearby, R.id.menu_nearby_place_map);

        keyword.setText("mall");
        nearby.findViewById(R.id.menu_nearby_ib_search_place).performClick();
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        // Both matches must be present in this order.
        assertEquals("[Plaza Indonesia, Grand Indonesia Mall]", titles(map).toString());

        keyword.setText("masjid");
        nearby.findViewById(R.id.menu_nearby_ib_search_place).performClick();
        // The new search must replace the earlier markers, not add to them, so exactly one title
        // must remain.
        TestSupport.waitFor(() -> titles(map).toString().equals("[Masjid Istiqlal]"));
    }

    @Test
    public void nearbyTellsOfNoMatchRejectedKeywordAndAnInaccurateFix() throws Exception {
        TestSupport.signedInApp();
        // A third argument of 49 still lets searches run; the same search with 50 fails at the end
        // of this test.
        TestSupport.setDeviceLocation(MONAS_LAT, MONAS_LNG, 49);
        NearbyPlace nearby = Robolectric.buildActivity(NearbyPlace.class).setup().get();
        EditText keyword = nearby.findViewById(R.id.menu_nearby_et_search_place);

        keyword.setText("mall");   // an error page in place of the reply: a failure, the loading notice gone
        TestSupport.withGatewayDown(() -> {
            nearby.findViewById(R.id.menu_nearby_ib_search_place).performClick();
            // The failure must be the only snackbar left, so the loading notice has to be
            // dismissed when the error arrives.
            TestSupport.waitFor(() -> Snackbars.texts(nearby).equals(Collections.singletonList(nearby.getString(R.string.notif_fail_get_nearby_place))));
        });

        keyword.setText("zoo");
        nearby.findViewById(R.id.menu_nearby_ib_search_place).performClick();
        TestSupport.waitFor(() -> Snackbars.texts(nearby).contains(nearby.getString(R.string.notif_nearby_place_not_found)));

        // A keyword made only of spaces is still sent and is reported with the same failure notice
        // as the gateway error.
        keyword.setText("   ");
        nearby.findViewById(R.id.menu_nearby_ib_search_place).performClick();
        TestSupport.waitFor(() -> Snackbars.texts(nearby).contains(nearby.getString(R.string.notif_fail_get_nearby_place)));

        TestSupport.setDeviceLocation(MONAS_LAT, MONAS_LNG, 50);
        keyword.setText("mall");
        nearby.findViewById(R.id.menu_nearby_ib_search_place).performClick();
        // No wait comes before this check, so a fix with a third argument of 50 is refused at once
        // with a toast.
        assertEquals(nearby.getString(R.string.toast_error_get_loc_info), ShadowToast.getTextOfLatestToast());
    }

    /** No fix and no grant: the screen asks once and waits; its wait stops while hidden and starts again on return. */
    private static void waitsForAFixOnlyWhileShown(Class<? extends Activity> screen, int mapId) throws Exception {
        TestSupport.signedInApp();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // With no fix, the screen's setup is expected to ask for permission; the request object is
        // kept for an identity check.
        Object asked = shadowOf(controller.get()).getLastRequestedPermission();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The same request object three seconds later means the screen's waiting did not ask
        // again.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());

        controller.pause().stop();
        TestSupport.setDeviceLocation(MONAS_LAT, MONAS_LNG, 10);
        // The fix arrives while the screen is stopped; three more seconds pass with nothing
        // allowed to react to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GoogleMap map = map(controller.get(), mapId);
        // A latitude still at 0 shows the camera never left its starting target while the screen
        // was hidden.
        assertEquals(0, map.getCameraPosition().target.latitude, 1e-9);
        controller.start().resume();
        // Once resumed, the screen's wait must pick up the fix and centre the camera on it.
        TestSupport.waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - MONAS_LAT) < 1e-9);
    }

    @Test
    public void parkingWaitsForAFixQuietlyAndOnlyWhileShown() throws Exception {
        waitsForAFixOnlyWhileShown(Parking.class, R.id.menu_parking_map);
    }

    @Test
    public void nearbyWaitsForAFixQuietlyAndOnlyWhileShown() throws Exception {
        waitsForAFixOnlyWhileShown(NearbyPlace.class, R.id.menu_nearby_place_map);
    }
}
