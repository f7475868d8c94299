/*
 * Binds Bus's views and handlers. The constructor finds each required view under source and
 * assigns it to Bus's field. It attaches a TextWatcher to each autocomplete field that forwards
 * afterTextChanged, and a click listener to the search button that calls onSearchClick. The
 * listened views and their watchers are kept in fields so that unbind can detach them. unbind
 * clears the activity's fields and throws if it is called a second time.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import id.ixtanex.siti.R;

public class Bus_ViewBinding implements Unbinder {
  private Bus target;

  /**
   * These hold the origin view and its watcher, the destination view and its watcher, and the
   * search button, for unbind to detach.
   */
  private View view2131296535;
  private TextWatcher view2131296535TextWatcher;
  private View view2131296534;
  private TextWatcher view2131296534TextWatcher;
  private View view2131296536;

  /**
   * Uses the activity's decor view as the search root, so it must run after setContentView.
   */
  @UiThread
  public Bus_ViewBinding(Bus target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Bus_ViewBinding(final Bus target, View source) {
    this.target = target;

    View view;
    // The description string names the field and the method that need this view, and is used when
    // the id cannot be found.
    view = Utils.findRequiredView(source, R.id.menu_bus_ac_origin, "field 'acBusOrigin' and method 'onOriginAfterTextChanged'");
    target.acBusOrigin = Utils.castView(view, R.id.menu_bus_ac_origin, "field 'acBusOrigin'", AutoCompleteTextView.class);
    view2131296535 = view;
    // Only afterTextChanged forwards anything; the other two methods stay empty because
    // TextWatcher requires all three.
    view2131296535TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onOriginAfterTextChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(view2131296535TextWatcher);
    view = Utils.findRequiredView(source, R.id.menu_bus_ac_destiny, "field 'acBusDestiny' and method 'onDestinyAfterTextChanged'");
    target.acBusDestiny = Utils.castView(view, R.id.menu_bus_ac_destiny, "field 'acBusDestiny'", AutoCompleteTextView.class);
    view2131296534 = view;
    view2131296534TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onDestinyAfterTextChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(view2131296534TextWatcher);
    view = Utils.findRequiredView(source, R.id.menu_bus_ib_search, "field 'ibBusSearch' and method 'onSearchClick'");
    target.ibBusSearch = Utils.castView(view, R.id.menu_bus_ib_search, "field 'ibBusSearch'", ImageButton.class);
    view2131296536 = view;
    // ButterKnife's debouncing listener drops clicks that arrive in quick succession, so a double
    // tap calls onSearchClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSearchClick(clicked);
      }
    });
    // Views with no handler are found and cast in a single call.
    target.snackbarLayout = Utils.findRequiredViewAsType(source, R.id.menu_bus_tv_snackbar, "field 'snackbarLayout'", TextView.class);
    target.rvBusResult = Utils.findRequiredViewAsType(source, R.id.menu_bus_rv_result, "field 'rvBusResult'", RecyclerView.class);
  }

  /**
   * Detaches the watchers and the click listener so the views no longer call into the activity,
   * then drops every reference.
   */
  @Override
  @CallSuper
  public void unbind() {
    Bus target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.acBusOrigin = null;
    target.acBusDestiny = null;
    target.ibBusSearch = null;
    target.snackbarLayout = null;
    target.rvBusResult = null;

    ((TextView) view2131296535).removeTextChangedListener(view2131296535TextWatcher);
    view2131296535TextWatcher = null;
    view2131296535 = null;
    ((TextView) view2131296534).removeTextChangedListener(view2131296534TextWatcher);
    view2131296534TextWatcher = null;
    view2131296534 = null;
    view2131296536.setOnClickListener(null);
    view2131296536 = null;
  }
}
