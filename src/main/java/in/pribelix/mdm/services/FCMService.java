package in.pribelix.mdm.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.util.ResourceFileUtils;
import device.Logger;

import in.pribelix.mdm.workers.FetchMessageWorker;
import in.pribelix.mdm.workers.PushTokenUpdateWorker;

/**
 * Receives push messages and push token changes. A message makes the app fetch new messages now
 * (its "title" goes on the notification) and run the MDM sync, then the XaaS sync; a new token is
 * stored as "fcm.token" in the "application" preferences, which the XaaS sync sends, and pushed to
 * both servers.
 */
public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        String title = message.getData().get("title");
        Logger.debug("Push message received: " + title);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FetchMessageWorker.class)
                .setInputData(new Data.Builder().putString("title", title).build())
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueue(request);
        ResourceFileUtils.scheduleSyncWorkers();
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Logger.debug("New push token received");
        updateToken(getApplicationContext(), token);
    }

    /**
     * Asks for the current push token and hands it on as onNewToken does. Without a token (no
     * push service) nothing changes.
     */
    public static void refreshToken(Context context) {
        final Context appContext = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Logger.warn("Push token could not be fetched: " + task.getException());
                    return;
                }
                updateToken(appContext, task.getResult());
            }
        });
    }

    private static void updateToken(Context context, String token) {
        context.getSharedPreferences("application", Context.MODE_PRIVATE).edit()
                .putString("fcm.token", token).apply();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushTokenUpdateWorker.class)
                .setInputData(new Data.Builder().putString("PUSH_TOKEN", token).build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }
}
