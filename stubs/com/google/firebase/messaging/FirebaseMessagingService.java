// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not available here). The push
// server stand-in delivers by starting the app's service with the action
// "com.google.firebase.MESSAGING_EVENT": an intent with the extra "token" delivers a new token
// (onNewToken), any other one a message whose data are the intent's extras (onMessageReceived).
// Both callbacks run on a background thread, one delivery at a time.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                        String token = intent.getStringExtra("token");
                        if (token != null) {
                            FirebaseMessaging.setToken(token);
                            onNewToken(token);
                        } else {
                            Bundle extras = intent.getExtras();
                            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                        }
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
