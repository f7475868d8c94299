/*
 * Loads the passenger's order history for a range of days from the server and shows it as a list,
 * a "no history" notice, or a failure notice with a retry button. Views are looked up once the
 * activity exists, then onStart and the retry button both run doGetHistory, which posts a JSON
 * request and handles the reply in an OkHttp callback. Each outcome calls one of the ui* helpers,
 * which post view changes to the UI thread, while setRvHistoryData swaps parsed items into the
 * list the adapter reads. Tapping a row opens a dialog with that order's details.
 */
package id.ixtanex.siti.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.ason.Ason;
import com.afollestad.ason.AsonArray;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import id.ixtanex.siti.R;
import id.ixtanex.siti.adapter.AdapterRvHistoryCompleted;
import id.ixtanex.siti.helper.HttpClient;
import id.ixtanex.siti.model.data.DataHistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryCompletedFragment extends Fragment {

    private static final String TAG = "HistoryCompleted";
    /**
     * These view fields are found in onActivityCreated through the activity, not through the
     * fragment's own view, so they stay null until that callback has run.
     */
    private RecyclerView rvCompletedHistory;
    private CardView cvNotifGetHistory;
    private TextView tvNotifGetHistory;
    private Button btnTryAgainGetHistory;
    private ProgressBar pbLoadHistory;
    private AdapterRvHistoryCompleted rvHistoryCompletedAdapter;
    /**
     * The adapter is given this exact list object; it is never reassigned, only cleared and
     * refilled on the UI thread, so the adapter keeps reading the same instance.
     */
    private List<DataHistory> historyList = new ArrayList<>();
    private SharedPreferences spUserData;
    /**
     * Read from the "user_data" preferences under "user_id", falling back to an empty string when
     * nothing is stored, and sent unchanged as the request's id.
     */
    private String userId;
    /**
     * Sent as the request's "days" field; nothing in this class changes it, so every request asks
     * for 7.
     */
    private int historyDayRange = 7; // default days to request

    /**
     * Written by setRvHistoryData for each parsed element; the parameter of uiMakeMdHistoryDetail
     * has the same name and shadows it there.
     */
    private DataHistory history;


    /**
     * Only inflates the layout; the views inside it are looked up later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_completed_history, container, false);

        return view;
    }

    /**
     * Runs before onStart, so by the time doGetHistory first runs, the views, the adapter and
     * userId are all set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looking the ids up through the activity finds them anywhere in its hierarchy, which
        // includes this fragment's layout once it is attached.
        rvCompletedHistory = (RecyclerView) getActivity().findViewById(R.id.rv_history_completed);
        pbLoadHistory = (ProgressBar) getActivity().findViewById(R.id.pb_load_history);
        cvNotifGetHistory = (CardView) getActivity().findViewById(R.id.cv_notif_get_history);
        tvNotifGetHistory = (TextView) getActivity().findViewById(R.id.tv_notif_get_history);
        btnTryAgainGetHistory = (Button) getActivity().findViewById(R.id.btn_history_try_again);

        // Retry simply reruns the same request with the same range and id.
        btnTryAgainGetHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetHistory();
            }
        });

        // Row taps hand the tapped item to the detail dialog.
        rvHistoryCompletedAdapter = new AdapterRvHistoryCompleted(historyList, new AdapterRvHistoryCompleted.OnItemClickListener() {
            @Override
            public void onItemClick(DataHistory dataHistory) {
                uiMakeMdHistoryDetail(dataHistory);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        rvCompletedHistory.setLayoutManager(linearLayoutManager);
        rvCompletedHistory.setItemAnimator(new DefaultItemAnimator());
        rvCompletedHistory.setAdapter(rvHistoryCompletedAdapter);

        // Private mode keeps this preferences file readable only by this app.
        spUserData = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        userId = spUserData.getString("user_id", "");
    }


    /**
     * Fetches again every time the fragment starts, so coming back to the screen reloads the list;
     * setRvHistoryData replaces the contents rather than appending, so reloads do not duplicate
     * rows.
     */
    @Override
    public void onStart() {
        super.onStart();

        doGetHistory();
    }

    /**
     * Sends {"type":"passenger","days":historyDayRange,"id":userId} to v1/order/history after
     * showing the spinner. Every path hides the spinner and picks one state: failure on a network
     * error, a non-JSON body, a code other than 200 or a missing data field; "no history" on an
     * empty array; otherwise the list. For example, {"code":200,"data":[]} leads to
     * uiDontHaveHistory, while {"code":404} leads to uiFailGetHistory.
     */
    private void doGetHistory() {
        JSONObject jsGetHistory = new JSONObject();

        // A JSONException is only printed, and the request still goes out with whatever keys were
        // already put.
        try {
            jsGetHistory.put("type","passenger");
            jsGetHistory.put("days",historyDayRange);
            jsGetHistory.put("id",userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown before the call so the spinner is visible while the request is in flight.
        uiShowLoading();

        try {
            HttpClient.post(getActivity(), "v1/order/history", jsGetHistory, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uiHideLoading();
                    uiFailGetHistory();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonData = response.body().string();

                    Ason ason;
                    try {
                        ason = new Ason(jsonData);
                    } catch (IllegalArgumentException e) {
                        // A body that is not JSON, such as an error page, is a failure as well.
                        uiFailGetHistory();
                        uiHideLoading();
                        return;
                    }
                    // A reply with no "code" field falls back to 500 and is therefore treated as a
                    // failure.
                    int intCode = ason.get("code", 500);


                    if (intCode == 200) {

                        AsonArray arrayOfOrderHistory = ason.get("data");
                        // A reply without a data array is a failure. An empty array is not an
                        // error. It gets the "no history" state, which has no retry button.
                        if (arrayOfOrderHistory == null) {
                            uiFailGetHistory();
                        } else if (arrayOfOrderHistory.isEmpty()){
                            uiDontHaveHistory();
                        } else {
                            // The array is turned back into JSON text and reparsed into typed
                            // items by setRvHistoryData.
                            setRvHistoryData(String.valueOf(arrayOfOrderHistory));
                            uiSuccessGetHistory();
                        }
                    } else {
                        uiFailGetHistory();
                    }

                    // Hiding comes after the state is chosen and covers every branch of the 200
                    // and non-200 handling above.
                    uiHideLoading();

                }
            });
        } catch (IOException e) {
            // An IOException thrown by the post call itself never reaches the callback, so the
            // failure state and hiding the spinner are repeated here.
            uiFailGetHistory();
            uiHideLoading();
        }
    }

    /**
     * Parses each array element into a DataHistory with Ason, in array order, into a new list; for
     * a three-element array the new list holds items 0 to 2 in the same order. Filling a separate
     * list first means the adapter's list is never seen half filled.
     */
    private void setRvHistoryData(String arrayOfHistory) {
        AsonArray<DataHistory> asonArray = new AsonArray<>(arrayOfHistory);
        final List<DataHistory> newHistoryList = new ArrayList<>();

        for (int i = 0; i < asonArray.size(); i++) {
            history = asonArray.get(i, DataHistory.class);

            newHistoryList.add(history);
        }

        // The items are parsed on the calling thread, while the list the adapter reads is changed
        // on the UI thread, together with the refresh. After the screen is left (or rotated) there
        // is no activity and no list to show.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // replace the previous result instead of appending to it on every reload
                historyList.clear();
                historyList.addAll(newHistoryList);
                rvHistoryCompletedAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Unlike the state helpers below, this is not gated on isVisible. After the screen is left (or
     * rotated) there is no activity to post to, and nothing to hide.
     */
    private void uiHideLoading(){
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbLoadHistory.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called from doGetHistory just before the request; the visibility change is posted to the UI
     * thread.
     */
    private void uiShowLoading(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbLoadHistory.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the list and shows the notice card with the failure text and the retry button. Nothing
     * happens when the fragment is not visible, so a late reply after leaving the screen changes
     * no views.
     */
    private void uiFailGetHistory(){
        if (isVisible()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rvCompletedHistory.setVisibility(View.GONE);
                    cvNotifGetHistory.setVisibility(View.VISIBLE);
                    tvNotifGetHistory.setText(getString(R.string.notif_fail_get_history));
                    btnTryAgainGetHistory.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Same notice card as the failure state but with the "no history" text and the retry button
     * hidden; it is also skipped when the fragment is not visible.
     */
    private void uiDontHaveHistory(){
        if (isVisible()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rvCompletedHistory.setVisibility(View.GONE);
                    cvNotifGetHistory.setVisibility(View.VISIBLE);
                    tvNotifGetHistory.setText(getString(R.string.notif_dont_have_history));
                    btnTryAgainGetHistory.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows the list and hides the card; the card's text and button are left as they were, since
     * the whole card is gone.
     */
    private void uiSuccessGetHistory(){
        if (isVisible()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rvCompletedHistory.setVisibility(View.VISIBLE);
                    cvNotifGetHistory.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds a cancelable dialog with a custom layout, finds its fields, shows it, then fills the
     * fields from the tapped item. String.valueOf turns a null object into the text "null" instead
     * of failing.
     */
    private void uiMakeMdHistoryDetail(DataHistory history){

        MaterialDialog basic = new MaterialDialog.Builder(getActivity())
                .cancelable(true)
                .title(R.string.title_md_history_complete_detail)
                .customView(R.layout.layout_md_detail_history_completed,true)
                .positiveText(R.string.btn_close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        // The custom view exists once build() returns, so its fields can be found before show().
        View view = basic.getCustomView();

        TextView tvOrderNumber = (TextView) view.findViewById(R.id.history_detail_order_number);
        TextView tvOrderTime= (TextView) view.findViewById(R.id.history_detail_order_time);
        TextView tvOrderStatus= (TextView) view.findViewById(R.id.history_detail_order_status);

        CircleImageView civDriverPicture = (CircleImageView) view.findViewById(R.id.history_detail_driver_pict);
        TextView tvDriverName= (TextView) view.findViewById(R.id.history_detail_driver_name);
        TextView tvDriverCompany= (TextView) view.findViewById(R.id.history_detail_driver_taxi_company);
        TextView tvDriverCarPlate = (TextView) view.findViewById(R.id.history_detail_car_plate_and_number);

        TextView tvOrderPrice = (TextView) view.findViewById(R.id.history_detail_order_price);
        TextView tvOrderPickup = (TextView) view.findViewById(R.id.history_detail_order_pickup_loc);
        TextView tvOrderDropoff= (TextView) view.findViewById(R.id.history_detail_order_dropoff_loc);

        basic.show();

        // The id gets a fixed prefix; for example, an id of 42 shows as "ORDER NO: 42".
        tvOrderNumber.setText("ORDER NO: " + history.getOrder_id());
        tvOrderTime.setText(String.valueOf(history.getOrder_created_at()));
        tvOrderStatus.setText(String.valueOf(history.getStatus()));
        // Glide loads the driver photo from the given address into the round image view, tied to
        // the activity.
        Glide.with(getActivity()).load(String.valueOf(history.getDriver_photo())).into(civDriverPicture);
        tvDriverName.setText(String.valueOf(history.getDriver_name()));
        tvDriverCompany.setText(String.valueOf(history.getTaxi_company_name()));
        // Car number and plate number are joined with " | ", so "A" and "B" show as "A | B".
        tvDriverCarPlate.setText(history.getDriver_car_number() + " | " +
                                 history.getDriver_plate_number());
        tvOrderPrice.setText(String.valueOf(history.getOrder_price()));
        tvOrderPickup.setText(String.valueOf(history.getOrder_location_from()));
        tvOrderDropoff.setText(String.valueOf(history.getOrder_location_to()));
    }
}
