// Stand-in for Firebase's FirebaseInstanceId: there is no push service here; getToken() gives this
// install's token, a random UUID-based value made once and kept in a private SharedPreferences
// file of its own. The context comes from the stand-in push services' onCreate.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String PREFS = "firebase_iid_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static Context appContext;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: called by the stand-in push services with their context. */
    public static synchronized void attachContext(Context context) {
        Context application = context.getApplicationContext();
        appContext = application != null ? application : context;
    }

    /** This install's token; null until a push service has given the stand-in a context. */
    public synchronized String getToken() {
        if (appContext == null) {
            return null;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "")
                    + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
