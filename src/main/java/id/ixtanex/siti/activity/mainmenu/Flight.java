/*
 * Shows a flight-number field and a WebView. Tapping the track button loads a tracking page for
 * the typed number into the WebView, then hides the keyboard. ButterKnife wires the views and the
 * click in onCreate.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import id.ixtanex.siti.R;

public class Flight extends AppCompatActivity {

    @BindView(R.id.menu_flight_wv_track_flight)
    WebView wvFlightTracking;
    @BindView(R.id.menu_flight_et_track_flight)
    EditText etFlightNumber;
    @BindView(R.id.menu_flight_ib_track_flight)
    ImageButton btnTrackFlight;

    /**
     * Only a number longer than four characters is loaded: five characters load, four do not. The
     * number is appended to the URL as typed. The keyboard is hidden in either case.
     */
    @OnClick(R.id.menu_flight_ib_track_flight)
    public void trackFLightNow(){
        String flight_number = etFlightNumber.getText().toString();
        if(flight_number.length()>4) {
            wvFlightTracking.loadUrl("http://api.travelhub.example/v1/flight/" + flight_number);
        }
        hideSoftInputKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_flight);
        ButterKnife.bind(this);

        // JavaScript is switched on here, before any page loads, since loadUrl only runs from a
        // click.
        wvFlightTracking.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Does nothing when no view has focus; otherwise it hides the keyboard through the focused
     * view's window token.
     */
    private void hideSoftInputKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }
}
