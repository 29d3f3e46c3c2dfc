// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not available here). There is no push
// service behind it: the token is the last one the push server stand-in delivered to the app's
// FirebaseMessagingService, and until one was delivered getToken fails as it does on a device
// without the push service.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static volatile String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        String current = token;
        if (current == null) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return Tasks.forResult(current);
    }

    static void setToken(String newToken) {
        token = newToken;
    }
}
