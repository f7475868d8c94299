/*
 * Binds Flight's WebView, text field and track button. The constructor finds and casts each
 * required view under source and assigns it to Flight's field. It sets a debouncing click listener
 * on the button that calls trackFLightNow. unbind clears those fields, detaches the listener and
 * throws if bindings were already cleared.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import id.ixtanex.siti.R;

public class Flight_ViewBinding implements Unbinder {
  private Flight target;

  /**
   * Holds the track button so that unbind can remove its click listener.
   */
  private View view2131296540;

  /**
   * Searches from the activity's decor view, so it must run after setContentView.
   */
  @UiThread
  public Flight_ViewBinding(Flight target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Flight_ViewBinding(final Flight target, View source) {
    this.target = target;

    View view;
    target.wvFlightTracking = Utils.findRequiredViewAsType(source, R.id.menu_flight_wv_track_flight, "field 'wvFlightTracking'", WebView.class);
    target.etFlightNumber = Utils.findRequiredViewAsType(source, R.id.menu_flight_et_track_flight, "field 'etFlightNumber'", EditText.class);
    // The description string names the field and the method that need this view, and is used when
    // the id cannot be found.
    view = Utils.findRequiredView(source, R.id.menu_flight_ib_track_flight, "field 'btnTrackFlight' and method 'trackFLightNow'");
    target.btnTrackFlight = Utils.castView(view, R.id.menu_flight_ib_track_flight, "field 'btnTrackFlight'", ImageButton.class);
    view2131296540 = view;
    // Extra clicks in quick succession are dropped, so a double tap loads the page once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.trackFLightNow();
      }
    });
  }

  /**
   * A second call throws because target is already null. Afterwards the button no longer calls
   * into the activity.
   */
  @Override
  @CallSuper
  public void unbind() {
    Flight target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wvFlightTracking = null;
    target.etFlightNumber = null;
    target.btnTrackFlight = null;

    view2131296540.setOnClickListener(null);
    view2131296540 = null;
  }
}
