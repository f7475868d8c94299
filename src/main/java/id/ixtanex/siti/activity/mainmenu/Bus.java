/*
 * Looks up bus routes between an origin and a destination that the user types, and lists them in a
 * RecyclerView. Each text field's edits are debounced by its own one-second Timer. When the timer
 * fires, a GET request fetches suggestions for that field's dropdown. The search button disables
 * the inputs, shows an indefinite loading snackbar and posts both values as JSON. The reply's rows
 * become DataBus items appended to dataBusList, which the adapter built in onCreate was given.
 * Network callbacks run off the UI thread, so each view change made from them is posted through
 * runOnUiThread.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.afollestad.ason.Ason;
import com.afollestad.ason.AsonArray;

import id.ixtanex.siti.R;
import id.ixtanex.siti.adapter.AdapterRvBus;
import id.ixtanex.siti.helper.HttpClient;
import id.ixtanex.siti.model.data.DataBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to AdapterRvBus in onCreate as the listener for taps on result rows.
 */
public class Bus extends AppCompatActivity implements AdapterRvBus.OnItemClickListener {

    /**
     * The view fields are package-visible because the generated Bus_ViewBinding assigns them
     * directly when ButterKnife.bind runs in onCreate. They are null before that call and again
     * after unbind.
     */
    @BindView(R.id.menu_bus_ac_origin)
    AutoCompleteTextView acBusOrigin;
    @BindView(R.id.menu_bus_ac_destiny)
    AutoCompleteTextView acBusDestiny;
    @BindView(R.id.menu_bus_ib_search)
    ImageButton ibBusSearch;
    /**
     * Anchor view for every snackbar this screen shows.
     */
    @BindView(R.id.menu_bus_tv_snackbar)
    TextView snackbarLayout;
    @BindView(R.id.menu_bus_rv_result)
    RecyclerView rvBusResult;

    AsonArray<String> arrayOriginSuggest = new AsonArray<>();
    AsonArray<String> arrayDestinySuggest = new AsonArray<>();
    /**
     * This list instance is handed to AdapterRvBus in onCreate. After that it is only changed in
     * place, with clear and addAll, each followed by notifyDataSetChanged.
     */
    List<DataBus> dataBusList = new ArrayList<>();

    AdapterRvBus adapterRvBus;
    /**
     * Shared by both fields, so it always refers to the most recently built dropdown adapter of
     * either field.
     */
    ArrayAdapter<String> adapter;

    /**
     * One timer per field. Each edit cancels the pending timer and schedules a new one, so only
     * the last edit within a second leads to a request.
     */
    Timer cdRequstBusAPI;
    Timer cdRequstBusAPI2;

    /**
     * The last keyword requested for each field. For example, typing "a" and then "ab" within a
     * second cancels the first timer; one second later "ab" is requested and stored here.
     */
    String origin = "";
    String destiny = "";

    /**
     * snackbarGetBus is created by uiShowLoading and dismissed by uiHideLoading; the other two are
     * rebuilt each time they are shown.
     */
    private Snackbar snackbarGetBus;
    private Snackbar snackbarFailGetBus;
    private Snackbar snackbarBusNotFound;

    /**
     * Called by the TextWatcher that Bus_ViewBinding attaches to the origin field, after every
     * edit.
     */
    @OnTextChanged(value = R.id.menu_bus_ac_origin, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    protected void onOriginAfterTextChanged(final Editable editable) {
        if (cdRequstBusAPI != null) {
            cdRequstBusAPI.cancel();
        }
        cdRequstBusAPI = new Timer();
        cdRequstBusAPI.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. Text changes made while the field lacks focus
                // are skipped. A keyword equal to the one last requested is also skipped. origin
                // is updated before the request, so a later timer holding the same text does
                // nothing.
                if (acBusOrigin.isFocused() && !editable.toString().equals(origin)) {
                    origin = editable.toString();
                    doRequestGetBusOrigin(editable.toString());
                }
            }
        }, 1000);
    }

    /**
     * Same debounce as the origin field, with its own timer and the destiny keyword.
     */
    @OnTextChanged(value = R.id.menu_bus_ac_destiny, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    protected void onDestinyAfterTextChanged(final Editable editable) {
        if (cdRequstBusAPI2 != null) {
            cdRequstBusAPI2.cancel();
        }
        cdRequstBusAPI2 = new Timer();
        cdRequstBusAPI2.schedule(new TimerTask() {
            @Override
            public void run() {
                if (acBusDestiny.isFocused() && !editable.toString().equals(destiny)) {
                    destiny = editable.toString();
                    doRequestGetBusDestiny(editable.toString());
                }
            }
        }, 1000);
    }

    /**
     * Does nothing unless both fields hold text. Both fields and the button are disabled so that a
     * second search cannot start while one is running. uiHideLoading or the success path enables
     * them again.
     */
    @OnClick(R.id.menu_bus_ib_search)
    public void onSearchClick(View view) {
        if (!acBusOrigin.getText().toString().equals("") && !acBusDestiny.getText().toString().equals("")) {
            acBusDestiny.setEnabled(false);
            acBusOrigin.setEnabled(false);
            ibBusSearch.setEnabled(false);
            uiShowLoading();
            hideSoftInputKeyboard();
            doRequestBusApi(acBusOrigin.getText().toString(), acBusDestiny.getText().toString());
        }
    }



    /**
     * ButterKnife.bind must come before the adapter setup, because rvBusResult is null until it is
     * bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_bus);
        ButterKnife.bind(this);
        adapterRvBus = new AdapterRvBus(dataBusList,this);
        rvBusResult.setAdapter(adapterRvBus);
        rvBusResult.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Clears the old results before sending, so a failed search leaves the list empty. There are
     * three outcomes. Any exception, a failure callback or a non-200 status shows the failure
     * snackbar. An empty data array shows the not-found snackbar. Otherwise the rows are listed.
     */
    private void doRequestBusApi(String source, String destination){
        dataBusList.clear();
        adapterRvBus.notifyDataSetChanged();
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("source", source)
                    .put("destination", destination);
            // Posts {"source": ..., "destination": ...} to the "v1/bis" path through
            // HttpClient.postRb; the Callback's methods run on the HTTP client's thread.
            HttpClient.postRb(this, "v1/bis", jsonObject, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uiHideLoading();
                    uiFailGetBus();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read in full as a string before any parsing.
                    String result = response.body().string();
                    try {
                        Ason ason = new Ason(result);
                        // A reply without a "status" key counts as 500, so it takes the failure
                        // branch.
                        int status = ason.get("status", 500);
                        if(status==200){
                            AsonArray<?> data = ason.get("data");
                            if(data.size()==0){
                                uiHideLoading();
                                uiBusNotFound();
                                return;
                            }
                            // The buses are gathered on the callback thread and moved into the list on
                            // the UI thread, together with the adapter's notice. String.valueOf turns
                            // a null value into the text "null".
                            final List<DataBus> buses = new ArrayList<>();
                            // Each element's keys bis, terminal, type, time, phone and price
                            // become the six DataBus constructor arguments, in that order.
                            for(int i=0; i<data.size(); i++){
                                String company = String.valueOf(data.get(i,"bis"));
                                String bus_stop = String.valueOf(data.get(i , "terminal"));
                                String type = String.valueOf(data.get(i , "type"));
                                String time = String.valueOf(data.get(i , "time"));
                                String phone = String.valueOf(data.get(i , "phone"));
                                String price = String.valueOf(data.get(i , "price"));
                                buses.add(new DataBus(company, bus_stop, type, time, phone, price));
                            }
                            // Besides adding the rows, this re-enables the inputs, doing the same
                            // work as uiHideLoading.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dataBusList.addAll(buses);
                                    adapterRvBus.notifyDataSetChanged();
                                    uiHideLoading();
                                    acBusDestiny.setEnabled(true);
                                    acBusOrigin.setEnabled(true);
                                    ibBusSearch.setEnabled(true);
                                }
                            });
                        } else {
                            // Reached for any status other than 200, for example 404 or the
                            // default 500.
                            uiHideLoading();
                            uiFailGetBus();
                        }
                    } catch (RuntimeException e) {
                        // A body that is not JSON, or a 200 without a "data" array, is a failure.
                        uiHideLoading();
                        uiFailGetBus();
                    }
                }
            });
        } catch (IOException | JSONException e) {
            uiHideLoading();
            uiFailGetBus();
        }
    }

    /**
     * Fetches origin suggestions for the keyword. A fresh array replaces the old one, first here and
     * then with the reply's own array, so the dropdown shows only values from one response.
     */
    private void doRequestGetBusOrigin(String keyword){
        arrayOriginSuggest = new AsonArray<>();
        try {
            // The keyword is appended to the path as it stands.
            HttpClient.getRb(this, "v1/bis/source/"+keyword, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    try {
                        Ason ason = new Ason(result);
                        int status = ason.get("status", 500);
                        // Replies with any other status are ignored in the same way.
                        if (status == 200) {
                            AsonArray data = ason.get("data");
                            // Each reply fills its own array, so a late reply mixes nothing into
                            // a newer one's; the UI thread then takes it over.
                            final AsonArray<String> suggest = new AsonArray<>();
                            for (int i = 0; i < data.size(); i++ ){
                                // Each element's "value" becomes one suggestion; a missing value
                                // becomes the text "null".
                                Object value = data.get(i, "value");
                                suggest.add(String.valueOf(value));
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    arrayOriginSuggest = suggest;
                                    // A new ArrayAdapter is built for each reply. showDropDown
                                    // opens the list without waiting for another keystroke.
                                    adapter = new ArrayAdapter<>(Bus.this, android.R.layout.simple_list_item_1 , arrayOriginSuggest.toList());
                                    acBusOrigin.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    acBusOrigin.showDropDown();
                                }
                            });
                        }
                    } catch (RuntimeException e) {
                        // A body that is not JSON is dropped, as a failed request is.
                    }
                }
            });
        } catch (IOException e) {

        }
    }

    /**
     * Same flow as doRequestGetBusOrigin, but against the "v1/bis/destination/" path and filling
     * the destination field.
     */
    private void doRequestGetBusDestiny(String keyword){
        arrayDestinySuggest = new AsonArray<>();
        try {
            HttpClient.getRb(this, "v1/bis/destination/"+keyword, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    try {
                        Ason ason = new Ason(result);
                        int status = ason.get("status", 500);
                        if (status == 200) {
                            AsonArray data = ason.get("data");
                            final AsonArray<String> suggest = new AsonArray<>();
                            for (int i = 0; i < data.size(); i++ ){
                                Object value = data.get(i, "value");
                                suggest.add(String.valueOf(value));
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    arrayDestinySuggest = suggest;
                                    adapter = new ArrayAdapter<>(Bus.this, android.R.layout.simple_list_item_1 , arrayDestinySuggest.toList());
                                    acBusDestiny.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    acBusDestiny.showDropDown();
                                }
                            });
                        }
                    } catch (RuntimeException e) {
                        // A body that is not JSON is dropped, as a failed request is.
                    }
                }
            });
        } catch (IOException e) {

        }
    }

    /**
     * Called from the HTTP callback, so the snackbar is built and shown on the UI thread.
     */
    private void uiBusNotFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarBusNotFound = Snackbar.make(snackbarLayout, getString(R.string.notif_bus_not_found), Snackbar.LENGTH_LONG);
                snackbarBusNotFound.show();
            }
        });
    }

    /**
     * Dismisses the loading snackbar if it is showing or still queued behind another, and
     * re-enables the inputs that onSearchClick disabled.
     */
    private void uiHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onSearchClick calls uiShowLoading on the UI thread, where runOnUiThread runs the
                // task at once. So snackbarGetBus is set before any callback of that search
                // reaches this line.
                if (snackbarGetBus.isShownOrQueued()) {
                    snackbarGetBus.dismiss();
                }
                acBusDestiny.setEnabled(true);
                acBusOrigin.setEnabled(true);
                ibBusSearch.setEnabled(true);
            }
        });
    }

    /**
     * Shows a long snackbar for any failed search: a network error, a non-200 status or an
     * unreadable reply.
     */
    private void uiFailGetBus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarFailGetBus = Snackbar.make(snackbarLayout, getString(R.string.notif_fail_get_bus), Snackbar.LENGTH_LONG);
                snackbarFailGetBus.show();
            }
        });
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until uiHideLoading dismisses it.
     */
    private void uiShowLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarGetBus = Snackbar.make(snackbarLayout, getString(R.string.notif_loading_get_bus), Snackbar.LENGTH_INDEFINITE);
                snackbarGetBus.show();
            }
        });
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

    @Override
    public void onItemClick(DataBus item) {

    }
}
