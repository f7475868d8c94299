/*
 * Handles incoming Firebase push messages only by writing the sender and the data map to the debug
 * log; no message changes app state or shows anything to the user.
 */
package id.ixtanex.siti.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 *  Represents FirebaseMessagingService
 *  SITI App
 */
public class SitiFcmService extends FirebaseMessagingService {

    private static final String TAG = "SitiFcmService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom() + "\n"
                + "Data: " + remoteMessage.getData());
    }

}
