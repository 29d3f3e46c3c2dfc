// Stand-in for Firebase Cloud Messaging's RemoteMessage (not available here). A message is the
// bundle of extras the push server stand-in delivers (see FirebaseMessagingService).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null) {
                data.put(key, value.toString());
            }
        }
    }

    /** The message's data payload. */
    public Map<String, String> getData() {
        return data;
    }
}
