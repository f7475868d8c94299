/*
 * Looks up the six bus text views in a row view and stores them on a BusViewHolder; unbind sets
 * those fields back to null.
 */
package id.ixtanex.siti.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import id.ixtanex.siti.R;

public class AdapterRvBus$BusViewHolder_ViewBinding implements Unbinder {
  private AdapterRvBus.BusViewHolder target;

  @UiThread
  public AdapterRvBus$BusViewHolder_ViewBinding(AdapterRvBus.BusViewHolder target, View source) {
    this.target = target;

    target.tvBusName = Utils.findRequiredViewAsType(source, R.id.list_bus_tv_name, "field 'tvBusName'", TextView.class);
    target.tvBusPhone = Utils.findRequiredViewAsType(source, R.id.list_bus_tv_phone, "field 'tvBusPhone'", TextView.class);
    target.tvBusPrice = Utils.findRequiredViewAsType(source, R.id.list_bus_tv_price, "field 'tvBusPrice'", TextView.class);
    target.tvBusTerminal = Utils.findRequiredViewAsType(source, R.id.list_bus_tv_terminal, "field 'tvBusTerminal'", TextView.class);
    target.tvBusType = Utils.findRequiredViewAsType(source, R.id.list_bus_tv_type, "field 'tvBusType'", TextView.class);
    target.tvBusTime = Utils.findRequiredViewAsType(source, R.id.list_bus_tv_time, "field 'tvBusTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdapterRvBus.BusViewHolder target = this.target;
    // Calling unbind a second time throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the holder's references to the row's views.
    target.tvBusName = null;
    target.tvBusPhone = null;
    target.tvBusPrice = null;
    target.tvBusTerminal = null;
    target.tvBusType = null;
    target.tvBusTime = null;
  }
}
