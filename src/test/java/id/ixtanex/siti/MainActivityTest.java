/*
 * Drives the launcher under Robolectric with a signed-in user and checks navigation by intent
 * alone. Each click records an intent that the shadow hands back. The test compares the
 * component's class name without ever starting the target screen.
 */
package id.ixtanex.siti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import id.ixtanex.siti.activity.MainActivity;
import id.ixtanex.siti.activity.ProfileActivity;
import id.ixtanex.siti.activity.mainmenu.Bus;
import id.ixtanex.siti.activity.mainmenu.Expedition;
import id.ixtanex.siti.activity.mainmenu.Flight;
import id.ixtanex.siti.activity.mainmenu.NearbyPlace;
import id.ixtanex.siti.activity.mainmenu.Parking;
import id.ixtanex.siti.activity.mainmenu.Rental;
import id.ixtanex.siti.activity.mainmenu.Taxi;
import id.ixtanex.siti.activity.mainmenu.Toll;
import id.ixtanex.siti.activity.mainmenu.Train;
import id.ixtanex.siti.activity.mainmenu.VehicleTax;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1 and J2: the launcher shows the home menu and the history tab; each entry opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsHomeMenuWhoseEntriesOpenTheirScreens() throws Exception {
        // Must run before the activity is built, so the stored user and the cleared static flags
        // are in place when its fragments start.
        TestSupport.signedInApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Ten entries, paired by index with the ten classes below. Reordering one array without
        // the other breaks the pairing and fails the assertion.
        int[] entries = {R.id.main_menu_tv_taxi, R.id.main_menu_tv_bus, R.id.main_menu_tv_train,
                R.id.main_menu_tv_flight, R.id.main_menu_tv_toll, R.id.main_menu_tv_parking,
                R.id.main_menu_tv_rental, R.id.main_menu_tv_expedition, R.id.main_menu_tv_tax,
                R.id.main_menu_tv_nearby_place};
        Class<?>[] screens = {Taxi.class, Bus.class, Train.class, Flight.class, Toll.class,
                Parking.class, Rental.class, Expedition.class, VehicleTax.class, NearbyPlace.class};
        for (int i = 0; i < entries.length; i++) {
            ((TextView) main.findViewById(entries[i])).performClick();
            // getNextStartedActivity consumes the recorded intent, so each loop pass sees only the
            // intent from the click it just made.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Runs the main looper for up to 10 s until the history fragment's list has been inflated.
        // The pager builds that fragment as the page next to home.
        TestSupport.waitFor(() -> main.findViewById(R.id.rv_history_completed) != null);

        // Like the menu entries, this click records an intent. The intent is read back below
        // instead of opening the profile screen.
        main.findViewById(R.id.main_btn_profile).performClick();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
