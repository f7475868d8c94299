/*
 * Starts the launcher with a signed-in user and a last known device location, then waits until the
 * history list is on screen. It then walks the window's view tree and prints every visible,
 * non-empty text, indenting two more spaces per level of nesting.
 */
package id.ixtanex.siti;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.ixtanex.siti.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=StartApp; not part of the test suite): the
 * launcher under Robolectric against the stand-in server, printing what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.signedInApp();
        // Also grants both location permissions. The third argument is the location's accuracy in
        // metres.
        TestSupport.setDeviceLocation(-6.1754, 106.8272, 10);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // isShown also requires every ancestor to be visible, so this waits until the history page
        // is actually displayed, not just built.
        TestSupport.waitFor(() -> main.findViewById(R.id.rv_history_completed) != null
                && main.findViewById(R.id.rv_history_completed).isShown());
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view returns here, so its whole subtree is skipped, even children
        // that are themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels and empty edit fields print no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
