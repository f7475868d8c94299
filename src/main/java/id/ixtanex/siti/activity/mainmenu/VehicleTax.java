/*
 * Looks up tax details for a plate number the user types and lists the returned key/value pairs in
 * a result card. A click on the search button runs getVehicleTax. That method shows an indefinite
 * loading snackbar, clears the previous result and starts an HTTP GET. The callback then hides the
 * loading snackbar and fills the card, or shows a not-found or failure snackbar. The ui helper
 * methods post their work with runOnUiThread so that the network callbacks can call them.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.ason.Ason;
import com.afollestad.ason.AsonArray;

import id.ixtanex.siti.R;
import id.ixtanex.siti.helper.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class VehicleTax extends AppCompatActivity {

    /**
     * ButterKnife binds these fields in onCreate, and a click on the search button is routed to
     * getVehicleTax.
     */
    @BindView(R.id.menu_vehicle_tax_et_tnkb)EditText etTnkbNumber;
    @BindView(R.id.menu_vehicle_tax_ib_search_tnkb)ImageButton btnSearchVehicleTax;
    @BindView(R.id.menu_vehicle_tax_tv_snackbar)TextView snackbarLayout;
    @BindView(R.id.layout_ll_vehicle_tax_result)LinearLayout vehicleTaxResult;
    @BindView(R.id.layout_cv_vehicle_tax_result)CardView layoutVehicleTaxResult;

    /**
     * The loading snackbar is kept so that uiHideLoading can dismiss it later; the other two are
     * replaced each time they are shown.
     */
    private Snackbar snackbarGetVehicleTax,snackbarFailGetVehicleTax,snackbarVehicleTaxNotFound;

    @OnClick(R.id.menu_vehicle_tax_ib_search_tnkb) public void getVehicleTax(){
        String tnkbNumber = etTnkbNumber.getText().toString();
        // A request is made only when the field holds more than four characters; with "AB12" (four
        // characters) the click does nothing and no message is shown.
        if(etTnkbNumber.length()>4){
            // This runs on the UI thread, so runOnUiThread inside uiShowLoading runs at once and
            // snackbarGetVehicleTax is set before any callback can reach uiHideLoading.
            uiShowLoading();
            hideSoftInputKeyboard();
            // Hiding the card and removing the old rows keeps an earlier plate's results from
            // mixing with the new ones.
            layoutVehicleTaxResult.setVisibility(View.GONE);
            vehicleTaxResult.removeAllViews();
            doRequestGetVehicleTax(tnkbNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_tax);
        // Must come after setContentView, because the bound views are looked up in the layout it
        // inflates.
        ButterKnife.bind(this);

    }

    private void doRequestGetVehicleTax(final String strTnkb){
        try {
            // The plate number is appended to the path as typed, so "B1234XYZ" requests
            // "v1/pajak/B1234XYZ".
            HttpClient.get(this, "v1/pajak/"+strTnkb,new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Each outcome first dismisses the loading snackbar and then shows its own
                    // message.
                    uiHideLoading();
                    uiFailGetVehicleTax();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String respBody =response.body().string();

                    try {
                        Ason ason = new Ason(respBody);
                        // A response without a "code" field defaults to 500 and is handled as a
                        // failure.
                        int code = ason.get("code",500);
                        uiHideLoading();
                        if (code==200){
                            AsonArray dataJson = ason.get("data");
                            // An empty "data" array is a 200 with nothing for this plate, so it is
                            // shown as not found rather than as a failure.
                            if (dataJson.size()==0){
                                uiVehicleTaxNotFound();
                            }else {
                                // The array is passed on as JSON text and parsed again in
                                // setVehicleTaxResult.
                                setVehicleTaxResult(String.valueOf(dataJson));
                            }
                        }else{
                            uiFailGetVehicleTax();
                        }
                    } catch (RuntimeException e) {
                        // A body that is not JSON, or a 200 without a "data" array, is a failure.
                        uiHideLoading();
                        uiFailGetVehicleTax();
                    }
                }
            });

        } catch (IOException e) {
            // Reached when HttpClient.get throws before any callback is set up; it is handled like
            // a network failure.
            uiHideLoading();
            uiFailGetVehicleTax();
        }
    }

    private void setVehicleTaxResult(String jsonResultString){

        final AsonArray vehicleTaxArray = new AsonArray(jsonResultString);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutVehicleTaxResult.setVisibility(View.VISIBLE);
                // Each element must be an object with "key" and "value"; the element
                // {"key":"Owner","value":"X"} becomes a centered row reading "Owner : X".
                for(int i = 0; i<vehicleTaxArray.size(); i++) {
                    // These are copied into final locals so the inner Runnable captures this
                    // iteration's pair.
                    final Object key = vehicleTaxArray.get(i, "key");
                    final Object value = vehicleTaxArray.get(i, "value");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView txtVTax = new TextView(VehicleTax.this);
                            txtVTax.setTextColor(getResources().getColor(R.color.colorTextPrimary));
                            txtVTax.setText(key+" : "+value);
                            txtVTax.setGravity(Gravity.CENTER);
                            vehicleTaxResult.addView(txtVTax);
                        }
                    });
                }
            }
        });
    }


    private void uiVehicleTaxNotFound(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarVehicleTaxNotFound =Snackbar.make(snackbarLayout,getString(R.string.notif_vehicle_tax_not_found),Snackbar.LENGTH_LONG);
                snackbarVehicleTaxNotFound.show();
            }
        });
    }

    private void uiHideLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses only while the loading snackbar is shown or queued, so a second hide
                // call does nothing.
                if(snackbarGetVehicleTax.isShownOrQueued()){
                    snackbarGetVehicleTax.dismiss();
                }
            }
        });
    }

    private void uiFailGetVehicleTax(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarFailGetVehicleTax = Snackbar.make(snackbarLayout, getString(R.string.notif_fail_get_vehicle_tax),Snackbar.LENGTH_LONG);
                snackbarFailGetVehicleTax.show();
            }
        });
    }

    private void uiShowLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // LENGTH_INDEFINITE keeps the message on screen until uiHideLoading dismisses it.
                snackbarGetVehicleTax = Snackbar.make(snackbarLayout, getString(R.string.notif_loading_get_vehicle_tax),Snackbar.LENGTH_INDEFINITE);
                snackbarGetVehicleTax.show();
            }
        });
    }
    private void hideSoftInputKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


}
