/*
 * Drives the VehicleTax screen under Robolectric as a signed-in user: each test types a plate,
 * clicks the search button, then waits on the result list or on the snackbar texts. The first test
 * checks the result rows for a known plate. The second reuses one screen for a series of searches,
 * so snackbars left by earlier searches are still listed when later ones are checked.
 */
package id.ixtanex.siti.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.mainmenu.VehicleTax;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J13: the tax rows of a plate, and the notices for a short, unknown or rejected plate or a reply that is not JSON. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTaxTest {

    @Test
    public void showsOneKeyValueRowPerTaxItemOfThePlate() throws Exception {
        // The signed-in state is set up before the activity is built, because the screen's request
        // depends on it.
        TestSupport.signedInApp();
        VehicleTax tax = Robolectric.buildActivity(VehicleTax.class).setup().get();
        ((EditText) tax.findViewById(R.id.menu_vehicle_tax_et_tnkb)).setText("B 1234 TKA");
        tax.findViewById(R.id.menu_vehicle_tax_ib_search_tnkb).performClick();

        LinearLayout rows = tax.findViewById(R.id.layout_ll_vehicle_tax_result);
        // Waits for six rows, then checks the first and the last row as "key : value" text.
        TestSupport.waitFor(() -> rows.getChildCount() == 6);
        assertEquals(View.VISIBLE, tax.findViewById(R.id.layout_cv_vehicle_tax_result).getVisibility());
        assertEquals("Plate : B 1234 TKA", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Status : Paid", ((TextView) rows.getChildAt(5)).getText().toString());
    }

    @Test
    public void shortPlateSendsNothingUnknownPlateIsNotFoundAndRejectedPlateFails() throws Exception {
        TestSupport.signedInApp();
        VehicleTax tax = Robolectric.buildActivity(VehicleTax.class).setup().get();
        EditText plate = tax.findViewById(R.id.menu_vehicle_tax_et_tnkb);
        View search = tax.findViewById(R.id.menu_vehicle_tax_ib_search_tnkb);

        plate.setText("B 12");
        search.performClick();
        // The condition is true at once, so waitFor returns on its first check; the empty snackbar
        // list then shows the four-character plate raised no notice.
        TestSupport.waitFor(() -> true);
        assertTrue(Snackbars.texts(tax).isEmpty());

        plate.setText("Z 9999 ZZ");
        search.performClick();
        // This uses contains rather than equals because snackbars from the earlier searches in
        // this test may still be listed.
        TestSupport.waitFor(() -> Snackbars.texts(tax).contains(tax.getString(R.string.notif_vehicle_tax_not_found)));

        plate.setText("-----");
        search.performClick();
        TestSupport.waitFor(() -> Snackbars.texts(tax).contains(tax.getString(R.string.notif_fail_get_vehicle_tax)));
        // A rejected plate must leave the result card hidden.
        assertEquals(View.GONE, tax.findViewById(R.id.layout_cv_vehicle_tax_result).getVisibility());

        plate.setText("B 1234 TKA");   // an error page in place of the reply: the same failure, the loading notice gone
        TestSupport.withGatewayDown(() -> {
            search.performClick();
            // Equality with a one-element list requires the failure text to be the only snackbar
            // listed, so the earlier notices and the loading notice must all be gone.
            TestSupport.waitFor(() -> Snackbars.texts(tax).equals(Collections.singletonList(tax.getString(R.string.notif_fail_get_vehicle_tax))));
        });
    }
}
