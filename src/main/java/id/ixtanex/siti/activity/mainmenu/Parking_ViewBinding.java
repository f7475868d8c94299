/*
 * Binds Parking's snackbar anchor TextView from a view tree, which throws if the view is missing,
 * and clears it on unbind; a second unbind throws because target is already null.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import id.ixtanex.siti.R;

public class Parking_ViewBinding implements Unbinder {
  private Parking target;

  @UiThread
  public Parking_ViewBinding(Parking target) {
    // Searches from the window's decor view as the root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Parking_ViewBinding(Parking target, View source) {
    this.target = target;

    target.snackbarLayout = Utils.findRequiredViewAsType(source, R.id.menu_parking_tv_snackbar, "field 'snackbarLayout'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Parking target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.snackbarLayout = null;
  }
}
