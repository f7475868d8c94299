// Stand-in for Firebase's RemoteMessage: a push message made from the extras of the intent that
// starts the stand-in FirebaseMessagingService ("from" is the sender, every other string extra is
// a data entry).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        String sender = null;
        Map<String, String> values = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if ("from".equals(key)) {
                    sender = (String) value;
                } else {
                    values.put(key, (String) value);
                }
            }
        }
        from = sender;
        data = Collections.unmodifiableMap(values);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
