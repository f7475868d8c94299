/*
 * Opens Train, Toll, Rental and Expedition in turn and checks, for each one, that the title
 * matches its string resource and that the first child of the content view is shown.
 */
package id.ixtanex.siti.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.mainmenu.Expedition;
import id.ixtanex.siti.activity.mainmenu.Rental;
import id.ixtanex.siti.activity.mainmenu.Toll;
import id.ixtanex.siti.activity.mainmenu.Train;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J16: train, toll, rental and expedition each open and show their screen under their title. */
@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest {

    @Test
    public void eachPlainScreenOpensAndShowsItsScreen() throws Exception {
        TestSupport.signedInApp();
        Class<?>[] screens = {Train.class, Toll.class, Rental.class, Expedition.class};
        // Parallel to screens: the title string at index i belongs to the screen at the same
        // index.
        int[] titles = {R.string.menu_train, R.string.menu_toll, R.string.menu_rental, R.string.menu_expedition};
        for (int i = 0; i < screens.length; i++) {
            // asSubclass narrows the Class to the Activity bound that buildActivity needs, and
            // throws ClassCastException for a class that is not an Activity.
            Activity activity = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            assertEquals(activity.getString(titles[i]), activity.getTitle().toString());
            // The first child of android.R.id.content is the root of the layout the screen set.
            assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).isShown());
        }
    }
}
