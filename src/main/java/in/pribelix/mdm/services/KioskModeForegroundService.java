package in.pribelix.mdm.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.kiosk.KioskHomeActivity;

/**
 * Runs while kiosk mode is on. KioskHomeActivity starts it on every resume and stops it when kiosk
 * mode is left. It puts the app in the foreground with an ongoing notification, so the system
 * keeps the kiosk's process alive, and asks to be restarted if the process is killed. Tapping the
 * notification returns to the kiosk home screen.
 */
public class KioskModeForegroundService extends Service {
    static final String CHANNEL_ID = "kiosk";
    static final int NOTIFICATION_ID = 4242;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.kiosk_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent homeIntent = new Intent(this, KioskHomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int pendingFlags = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, homeIntent, pendingFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.company_icon_white);
        builder.setContentTitle(getText(R.string.kiosk_service_notification_title));
        builder.setContentText(getText(R.string.kiosk_service_notification_text));
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);
        // The foreground service type comes from the manifest declaration.
        startForeground(NOTIFICATION_ID, builder.build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
