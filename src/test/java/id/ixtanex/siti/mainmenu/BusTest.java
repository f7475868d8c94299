/*
 * Drives the Bus screen under Robolectric with a signed-in app. Each test types into the origin
 * and destination fields, presses search, then waits on the result list or on snackbar texts.
 * suggest keeps the adapter that was attached before typing, so only a newly attached adapter with
 * its popup open counts as the answer. The second test takes the form through an empty
 * destination, a route with no bus, a blank route and a failing gateway, and checks the notice
 * each one gives and that the fields are enabled again.
 */
package id.ixtanex.siti.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.mainmenu.Bus;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: city suggestions after typing stops, bus list for a route, its notices. */
@RunWith(RobolectricTestRunner.class)
public class BusTest {

    /** Types into the focused field and waits for the suggestions that follow; returns the first. */
    private static Object suggest(AutoCompleteTextView field, String text) throws Exception {
        // The earlier adapter is kept so that a popup already open with old suggestions cannot
        // satisfy the wait below.
        ListAdapter before = field.getAdapter();
        // The field is focused before typing so that the popup the wait checks for can open on it.
        field.requestFocus();
        field.setText(text);
        TestSupport.waitFor(() -> field.getAdapter() != before && field.isPopupShowing());
        // assertEquals compares this item with a String, so the adapter is expected to hold the
        // city names themselves.
        return field.getAdapter().getItem(0);
    }

    @Test
    public void suggestsCitiesAndListsTheBusesOfARoute() throws Exception {
        TestSupport.signedInApp();
        Bus bus = Robolectric.buildActivity(Bus.class).setup().get();
        AutoCompleteTextView origin = bus.findViewById(R.id.menu_bus_ac_origin);
        AutoCompleteTextView destiny = bus.findViewById(R.id.menu_bus_ac_destiny);

        // A lowercase prefix and the full name must both put the same city first.
        assertEquals("Jakarta", suggest(origin, "jak"));
        assertEquals("Jakarta", suggest(origin, "Jakarta"));
        assertEquals("Bandung", suggest(destiny, "Bandung"));

        bus.findViewById(R.id.menu_bus_ib_search).performClick();
        RecyclerView list = bus.findViewById(R.id.menu_bus_rv_result);
        Thread.sleep(1000);   // the reply is in, but the list changes only on the main thread, where the adapter is told
        // Zero after a full second shows the list is not filled by the thread that got the reply;
        // the three cards may only appear during the wait that follows.
        assertEquals(0, list.getAdapter().getItemCount());
        // A laid-out child is also required, because getChildAt(0) below needs a bound card and
        // not just an adapter count.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);
        int[] fields = {R.id.list_bus_tv_name, R.id.list_bus_tv_terminal, R.id.list_bus_tv_type,
                R.id.list_bus_tv_time, R.id.list_bus_tv_phone, R.id.list_bus_tv_price};
        String[] shown = {"PO Sinar Priangan", "Terminal Kampung Rambutan", "Executive", "07:00", "021-8400111", "Rp 95.000"};
        // fields and shown are parallel arrays: index i pairs a view id in the first card with the
        // text it must show.
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], ((TextView) list.getChildAt(0).findViewById(fields[i])).getText().toString());
        }
        destiny.setText("Denpasar");   // a route with no bus: the old route's cards go
        bus.findViewById(R.id.menu_bus_ib_search).performClick();
        // Both conditions are needed: an emptied list alone would pass a screen that clears
        // silently, and the snackbar alone would pass one that keeps stale cards.
        TestSupport.waitFor(() -> list.getChildCount() == 0
                && Snackbars.texts(bus).contains(bus.getString(R.string.notif_bus_not_found)));
    }

    @Test
    public void emptyFieldSendsNothingAndNoRouteOrRejectedSearchIsToldAndFreesTheForm() throws Exception {
        TestSupport.signedInApp();
        Bus bus = Robolectric.buildActivity(Bus.class).setup().get();
        AutoCompleteTextView origin = bus.findViewById(R.id.menu_bus_ac_origin);
        AutoCompleteTextView destiny = bus.findViewById(R.id.menu_bus_ac_destiny);

        // Only the origin is filled, so this search has an empty destination.
        origin.setText("Jakarta");
        bus.findViewById(R.id.menu_bus_ib_search).performClick();
        TestSupport.waitFor(() -> true);
        // No snackbar at all is allowed here, unlike the blank-field case below, which is answered
        // with a failure.
        assertTrue(Snackbars.texts(bus).isEmpty());

        destiny.setText("Denpasar");
        bus.findViewById(R.id.menu_bus_ib_search).performClick();
        TestSupport.waitFor(() -> Snackbars.texts(bus).contains(bus.getString(R.string.notif_bus_not_found)));

        // A single space is not treated as an empty field: the search goes out, is refused, and
        // reports the same failure as a broken reply.
        origin.setText(" ");
        destiny.setText(" ");
        bus.findViewById(R.id.menu_bus_ib_search).performClick();
        TestSupport.waitFor(() -> Snackbars.texts(bus).contains(bus.getString(R.string.notif_fail_get_bus)));
        // Both fields must be enabled again once the failure is shown.
        TestSupport.waitFor(() -> origin.isEnabled() && destiny.isEnabled());

        origin.setText("Jakarta");   // an error page in place of the reply: the same failure, the form freed
        destiny.setText("Bandung");
        TestSupport.withGatewayDown(() -> {
            bus.findViewById(R.id.menu_bus_ib_search).performClick();
            // Equality with a one-element list requires the failure to be the only snackbar in the
            // window.
            TestSupport.waitFor(() -> origin.isEnabled()
                    && Snackbars.texts(bus).equals(Collections.singletonList(bus.getString(R.string.notif_fail_get_bus))));
        });
    }
}
