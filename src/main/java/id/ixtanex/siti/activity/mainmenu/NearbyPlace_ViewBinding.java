/*
 * Binds NearbyPlace's search field, search button and snackbar anchor from a view tree, and sends
 * button clicks to searchNearby. Each lookup throws if its view is missing, and its message names
 * the field. unbind clears the three fields and the button's listener.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import id.ixtanex.siti.R;

public class NearbyPlace_ViewBinding implements Unbinder {
  private NearbyPlace target;

  /**
   * Keeps the button so unbind can remove its click listener.
   */
  private View view2131296543;

  @UiThread
  public NearbyPlace_ViewBinding(NearbyPlace target) {
    // Searches from the window's decor view as the root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NearbyPlace_ViewBinding(final NearbyPlace target, View source) {
    this.target = target;

    View view;
    target.metSearchNearby = Utils.findRequiredViewAsType(source, R.id.menu_nearby_et_search_place, "field 'metSearchNearby'", EditText.class);
    // The button is looked up once and serves both as the field and as the view that gets the
    // click listener.
    view = Utils.findRequiredView(source, R.id.menu_nearby_ib_search_place, "field 'btnSearchNearby' and method 'searchNearby'");
    target.btnSearchNearby = Utils.castView(view, R.id.menu_nearby_ib_search_place, "field 'btnSearchNearby'", ImageButton.class);
    view2131296543 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.searchNearby();
      }
    });
    target.snackbarLayout = Utils.findRequiredViewAsType(source, R.id.menu_nearby_place_tv_snackbar, "field 'snackbarLayout'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NearbyPlace target = this.target;
    // A second unbind throws, since target is null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.metSearchNearby = null;
    target.btnSearchNearby = null;
    target.snackbarLayout = null;

    view2131296543.setOnClickListener(null);
    view2131296543 = null;
  }
}
