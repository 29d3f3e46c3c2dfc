/*
 * Runs as a background job that pulls new messages through the Xaas client and fetches their
 * details. When the job input carries a title, it posts a notification that opens the main screen
 * on its messages view. A broadcast of the new-message action follows whether or not a
 * notification was shown. When the client cannot be built, the job ends with success and does
 * nothing else.
 */
package in.pribelix.mdm.workers;

import app.privatia.XaasNotInitializedException;
import app.privatia.XaasClient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.devicecontrol.NotificationHelper;

import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.main.MainActivity;

public class FetchMessageWorker extends Worker {

    public FetchMessageWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        XaasClient client;
        try {
            client = new XaasClient(context);
        } catch (XaasNotInitializedException e) {
            // A client that is not set up is not treated as an error to retry: the job reports
            // success, and no broadcast is sent.
            return Result.success();
        }
        // The returned count later becomes the badge number on the notification.
        int pullCount = client.pullMessages();

        client.fetchMessageDetails();

        String title = getInputData().getString("title");
        // Without a title input no notification is posted.
        if (title != null) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.putExtra("Redirect", "Message");
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
            // launch. From Android 12 the platform requires an explicit mutability flag, so
            // FLAG_IMMUTABLE is added there.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "message");
            builder.setSmallIcon(R.drawable.baseline_mail_black_24);
            builder.setTicker("");
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(context.getString(R.string.notification_message_new_message));
            builder.setContentText(title);
            builder.setNumber(pullCount);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created before notify, because notifications on Android 8 and later
            // need an existing channel.
            NotificationHelper.createChannel(notificationManager, "message",
                    context.getString(R.string.notification_message_channel_name));
            // A fixed id means each new message notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(784, notification);
        }

        context.sendBroadcast(new Intent("in.pribelix.mdm.NEW_MESSAGE"));
        return Result.success();
    }
}
