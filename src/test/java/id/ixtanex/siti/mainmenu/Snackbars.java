/*
 * Reads snackbar texts and finds the snackbar action by walking an activity's decor view tree.
 * Tests can then check notices without holding a Snackbar reference.
 */
package id.ixtanex.siti.mainmenu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The texts of the snackbars now in an activity's window. */
final class Snackbars {

    private Snackbars() {
    }

    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        // Texts come out in depth-first order; with no snackbar shown the list is empty.
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    static View action(Activity activity) {
        // findViewById returns the first match in the tree, or null when no snackbar with an
        // action is shown.
        return activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
    }

    private static void collect(View view, List<String> out) {
        // There is no return after a match, so the walk still descends into this view's children.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
