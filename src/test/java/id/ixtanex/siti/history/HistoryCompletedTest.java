/*
 * Exercises the launcher's history tab against the local server through three flows. The first is
 * a filled list whose rows open a detail dialog. The second is a screen torn down while its
 * request is still pending. The third covers the empty, rejected and error-page answers. Each test
 * starts from signedInApp. Waits run the main looper in a loop because replies arrive on OkHttp
 * threads and reach the views only through the main thread.
 */
package id.ixtanex.siti.history;

import static id.ixtanex.siti.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.MainActivity;
import id.ixtanex.siti.fragment.HistoryInProgressFragment;
import id.ixtanex.siti.helper.HttpClient;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** J3: the History tab lists the passenger's orders of the last 7 days; empty and failed answers. */
@RunWith(RobolectricTestRunner.class)
public class HistoryCompletedTest {

    /**
     * Scrolls first because a RecyclerView binds holders only for positions that are laid out. The
     * wait lets the looper run that layout, after which the holder for the position is no longer
     * null.
     */
    private static View row(RecyclerView rv, int position) throws Exception {
        rv.scrollToPosition(position);
        TestSupport.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void completedTabListsLastWeeksOrdersAndTapShowsDetail() throws Exception {
        TestSupport.signedInApp();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ((SmartTabLayout) main.findViewById(R.id.tabs_main)).getTabAt(1).performClick();
        // The history page's nested tab strip exists only once its fragment view is created. It is
        // awaited before its tab 1, the completed list, is clicked.
        TestSupport.waitFor(() -> main.findViewById(R.id.tabs_history) != null);
        ((SmartTabLayout) main.findViewById(R.id.tabs_history)).getTabAt(1).performClick();
        RecyclerView rv = main.findViewById(R.id.rv_history_completed);
        // At least three rows together with a hidden spinner means the reply has been applied.
        // Checking the count alone could pass while loading is still shown.
        TestSupport.waitFor(() -> rv.getAdapter().getItemCount() >= 3
                && main.findViewById(R.id.pb_load_history).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cv_notif_get_history).getVisibility());

        // Newest first; seed trips 501 (5 h), 502 (30 h), 503 (100 h) are the oldest shown, 504 (200 h) is out.
        int n = rv.getAdapter().getItemCount();
        // With newest first, the last adapter position is the oldest order. Of the three oldest
        // seeds, 503 (100 h) sits at n - 1, 502 (30 h) at n - 2 and 501 (5 h) at n - 3. Order 504
        // (200 h) is past 7 days, that is 168 h, and so absent.
        View oldest = row(rv, n - 1);
        assertEquals("canceled", text(oldest, R.id.list_history_order_status));
        assertEquals("Jl. Diponegoro No.71, Kenari, Jakarta Pusat", text(oldest, R.id.list_history_order_pickup));

        // Opens the detail of order 501. The dialog is fetched as the latest one shown, and its
        // custom view holds the fields checked below.
        row(rv, n - 3).performClick();
        View detail = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("ORDER NO: 501", text(detail, R.id.history_detail_order_number));
        assertEquals("Budi Santoso", text(detail, R.id.history_detail_driver_name));
        assertEquals("12 | B 1234 TKA", text(detail, R.id.history_detail_car_plate_and_number));
        assertEquals("17500", text(detail, R.id.history_detail_order_price));
        assertEquals("Jl. Medan Merdeka Barat, Gambir, Jakarta Pusat", text(detail, R.id.history_detail_order_pickup_loc));

        ((SmartTabLayout) main.findViewById(R.id.tabs_history)).getTabAt(0).performClick();
        // Index 1 of the activity's fragments is the history page, given the tab order home then
        // history. Its first child fragment is the in-progress tab, which the click on tab 0 must
        // now show.
        Fragment inProgress = main.getSupportFragmentManager().getFragments().get(1)
                .getChildFragmentManager().getFragments().get(0);
        assertTrue(inProgress instanceof HistoryInProgressFragment && inProgress.getView().isShown());

        // a new order, then the screen comes back: the rows the adapter reads change on the main thread only
        screen.pause().stop();
        // Posted directly while the screen is stopped, so the server holds one more order for this
        // user before the screen returns.
        TestSupport.post("v1/order/new", "{\"order_id_passenger\":\"" + TestSupport.USER_ID + "\",\"order_latitude_from\":-6.175,"
                + "\"order_longitude_from\":106.827,\"order_latitude_to\":-6.195,\"order_longitude_to\":106.823}");
        screen.restart().resume();
        // Reads HttpClient's private static client to watch its dispatcher, the only handle the
        // test has on pending calls.
        Dispatcher calls = ReflectionHelpers.<OkHttpClient>getStaticField(HttpClient.class, "client").dispatcher();
        // Sleeps up to 400 × 25 ms = 10 s without running the main looper. A reply that finishes
        // in this time cannot reach the adapter yet.
        for (int i = 0; i < 400 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) {
            Thread.sleep(25);
        }
        // Still n rows: the reply may have arrived, but the change to the rows is only queued on
        // the main thread.
        assertEquals(n, rv.getAdapter().getItemCount());
        // waitFor idles the looper, letting the queued update run and the count reach n + 1.
        TestSupport.waitFor(() -> rv.getAdapter().getItemCount() == n + 1);
    }

    @Test
    public void leavingBeforeTheAnswerCrashesNothing() throws Exception {
        TestSupport.signedInApp();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the handler that signedInApp set, so an exception from a callback touching the
        // destroyed screen lands in crash[0]. The earlier handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // Holding the server's monitor keeps it from answering. The whole lifecycle, from
            // setup to destroy, completes before any reply exists.
            synchronized (StandInServer.ensureStarted()) {   // it answers one at a time: the reply waits
                Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            }
            Dispatcher calls = ReflectionHelpers.<OkHttpClient>getStaticField(HttpClient.class, "client").dispatcher();
            // The server can reply only after the block is left. Waiting for the dispatcher to
            // drain lets the callback run against the destroyed activity.
            TestSupport.waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // A null slot means no thread ended with an uncaught exception during the late reply.
        assertNull(crash[0]);
    }

    @Test
    public void emptyAnswerShowsNoHistoryAndFailureOffersRetry() throws Exception {
        Context app = TestSupport.signedInApp();
        // a passenger without orders: the server answers an empty list
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("user_id", "77").commit();
        // Stored user 77 has no orders, so the reply is an empty list. The notice shows the
        // no-history text, and neither the retry button nor the list is visible.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> empty.findViewById(R.id.cv_notif_get_history).getVisibility() == View.VISIBLE
                && empty.findViewById(R.id.pb_load_history).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.notif_dont_have_history), text(empty.findViewById(R.id.cv_notif_get_history), R.id.tv_notif_get_history));
        assertEquals(View.GONE, empty.findViewById(R.id.btn_history_try_again).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.rv_history_completed).getVisibility());

        // no stored user id: the request goes with an empty id and the server answers 400
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().remove("user_id").commit();
        // With no user id stored, the request carries an empty id and the server answers 400. The
        // screen treats this as a failure and shows the failure text and the retry button.
        MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = failed.findViewById(R.id.btn_history_try_again);
        View loading = failed.findViewById(R.id.pb_load_history);
        TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE && loading.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.notif_fail_get_history), text(failed.findViewById(R.id.cv_notif_get_history), R.id.tv_notif_get_history));
        assertEquals(View.GONE, failed.findViewById(R.id.rv_history_completed).getVisibility());

        retry.performClick();
        // The click shows the spinner before the new request returns, so it is visible straight
        // after performClick without waiting.
        assertEquals(View.VISIBLE, loading.getVisibility());
        TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
        // The repeated request fails the same way, so the retry button comes back once the spinner
        // hides.
        assertEquals(View.VISIBLE, retry.getVisibility());

        // an error page in place of the server's reply: the same failure notice, the spinner hidden
        TestSupport.withGatewayDown(() -> {
            // Inside withGatewayDown every request gets an HTML page. The screen still lands on
            // the failure state, with retry shown and the spinner hidden. The flag is cleared in
            // finally even if this wait times out.
            MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.waitFor(() -> page.findViewById(R.id.btn_history_try_again).getVisibility() == View.VISIBLE
                    && page.findViewById(R.id.pb_load_history).getVisibility() == View.GONE);
        });
    }
}
