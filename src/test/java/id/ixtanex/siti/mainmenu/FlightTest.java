/*
 * Checks that the Flight screen loads nothing into its WebView for a four-character flight number
 * and loads the tracking URL for a five-character one. The URL is the number appended to a fixed
 * path.
 */
package id.ixtanex.siti.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.mainmenu.Flight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12: a flight number of five or more characters loads its tracking page. */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {

    @Test
    public void loadsTheTrackingPageOnlyForAFullFlightNumber() throws Exception {
        TestSupport.signedInApp();
        Flight flight = Robolectric.buildActivity(Flight.class).setup().get();
        EditText number = flight.findViewById(R.id.menu_flight_et_track_flight);
        WebView page = flight.findViewById(R.id.menu_flight_wv_track_flight);

        number.setText("GA40");
        flight.findViewById(R.id.menu_flight_ib_track_flight).performClick();
        TestSupport.waitFor(() -> true);
        // A null last URL after the trivial wait shows that the click loaded no page at all.
        assertNull(shadowOf(page).getLastLoadedUrl());

        number.setText("GA404");
        flight.findViewById(R.id.menu_flight_ib_track_flight).performClick();
        // There is no wait before this check, so the click itself must start the load; for
        // example, "GA404" becomes the path ending in /flight/GA404.
        assertEquals("http://api.travelhub.example/v1/flight/GA404", shadowOf(page).getLastLoadedUrl());
    }
}
