/*
 * Connects VehicleTax's fields to the views in its layout and wires the search button's clicks to
 * getVehicleTax; unbind undoes both.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import id.ixtanex.siti.R;

public class VehicleTax_ViewBinding implements Unbinder {
  private VehicleTax target;

  /**
   * Holds the search button so that unbind can remove its click listener.
   */
  private View view2131296549;

  @UiThread
  public VehicleTax_ViewBinding(VehicleTax target) {
    // With no explicit source, views are looked up in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VehicleTax_ViewBinding(final VehicleTax target, View source) {
    this.target = target;

    View view;
    // The required-view lookups throw when an id is missing or has another type, and name the
    // field in the message, so a layout mismatch fails at bind time.
    target.etTnkbNumber = Utils.findRequiredViewAsType(source, R.id.menu_vehicle_tax_et_tnkb, "field 'etTnkbNumber'", EditText.class);
    view = Utils.findRequiredView(source, R.id.menu_vehicle_tax_ib_search_tnkb, "field 'btnSearchVehicleTax' and method 'getVehicleTax'");
    target.btnSearchVehicleTax = Utils.castView(view, R.id.menu_vehicle_tax_ib_search_tnkb, "field 'btnSearchVehicleTax'", ImageButton.class);
    view2131296549 = view;
    // The debouncing listener ignores further clicks until the previous one has been processed, so
    // a quick double tap starts one search.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.getVehicleTax();
      }
    });
    target.snackbarLayout = Utils.findRequiredViewAsType(source, R.id.menu_vehicle_tax_tv_snackbar, "field 'snackbarLayout'", TextView.class);
    target.vehicleTaxResult = Utils.findRequiredViewAsType(source, R.id.layout_ll_vehicle_tax_result, "field 'vehicleTaxResult'", LinearLayout.class);
    target.layoutVehicleTaxResult = Utils.findRequiredViewAsType(source, R.id.layout_cv_vehicle_tax_result, "field 'layoutVehicleTaxResult'", CardView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VehicleTax target = this.target;
    // A second unbind throws, so callers must call it at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etTnkbNumber = null;
    target.btnSearchVehicleTax = null;
    target.snackbarLayout = null;
    target.vehicleTaxResult = null;
    target.layoutVehicleTaxResult = null;

    // Clearing the listener stops the button from calling into the activity after unbinding.
    view2131296549.setOnClickListener(null);
    view2131296549 = null;
  }
}
