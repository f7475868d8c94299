/*
 * Keeps the device's Firebase token in the user_data preferences and, once a phone number is
 * stored, sends it to the server. onTokenRefresh loads the preferences, then saveToSharedPref
 * writes the new token and calls doUpdateFcm, which reads both values back from the preferences
 * and posts them.
 */
package id.ixtanex.siti.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import id.ixtanex.siti.helper.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents FirebaseInstanceIdService
 * SITI App
 */
public class SitiFirebaseIdService extends FirebaseInstanceIdService {

    private static final String TAG = "SitiFirebaseIdService";
    private SharedPreferences spUserData;
    private String userVerifiedPhone;
    private String userFcmId;

    @Override
    public void onTokenRefresh() {
        String firebaseId = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Firebase Id Refreshed : " + firebaseId);

        spUserData = getSharedPreferences("user_data", MODE_PRIVATE);
        userVerifiedPhone = spUserData.getString("user_phone", "");
        userFcmId = spUserData.getString("user_fcm_id", "");
        saveToSharedPref(firebaseId);
    }

    private void saveToSharedPref(String firebaseId) {
        SharedPreferences.Editor editor = spUserData.edit();
        editor.putString("user_fcm_id", firebaseId);
        // apply() updates the in-memory preferences at once, so doUpdateFcm, reading user_fcm_id
        // right after, already sees the new token.
        editor.apply();

        // An empty phone means no upload yet. The token stays stored, and because doUpdateFcm is
        // public and static, other code can send it later with any Context.
        if (!userVerifiedPhone.equals("")) {
            doUpdateFcm(getApplicationContext());
        }
    }

    public static void doUpdateFcm(Context context) {
        SharedPreferences sp = context.getSharedPreferences("user_data", MODE_PRIVATE);
        String fcmId = sp.getString("user_fcm_id", "");
        String phone = sp.getString("user_phone", "");

        // The body holds passenger_phone and passenger_fcm; either is empty if its key was never
        // saved.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("passenger_phone", phone);
            jsonBody.put("passenger_fcm", fcmId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            HttpClient.post(context, "v1/passenger/fcm", jsonBody, new Callback() {
                // Failures are ignored, so a lost upload is not retried here.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reads and discards the body, which also closes the response.
                    response.body().string();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
