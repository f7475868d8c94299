package id.ixtanex.siti.mainmenu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
import org.robolectric.shadows.ShadowView;

/** J16: train, toll, rental and expedition each open and show their screen. */
@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest {

    @Test
    public void eachPlainScreenOpensAndShowsItsNotice() throws Exception {
        TestSupport.signedInApp();
        for (Class<? extends Activity> screen : new Class[]{Train.class, Toll.class, Rental.class, Expedition.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            String shown = ShadowView.innerText(activity.findViewById(android.R.id.content));
            assertTrue(screen.getSimpleName() + ": " + shown, shown.contains(activity.getString(R.string.notif_coming_soon)));
        }
    }
}
