package in.pribelix.mdm.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.devicecontrol.LocationTracker;
import app.devicecontrol.NotificationHelper;
import app.devicecontrol.ReceiverRegistry;

import in.pribelix.mdm.R;

/**
 * Stands in for DeviceAdminService where the system does not bind that one (before API 26, or
 * when the app is no owner): a foreground service with an ongoing notification on the "location"
 * channel, which keeps the system-event receivers registered and tracks the location.
 */
public class DeviceAdminForegroundService extends Service {
    static final int NOTIFICATION_ID = 4243;

    private ReceiverRegistry receiverRegistry;
    private LocationTracker locationTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.createLocationChannel(manager, getString(R.string.notification_location_channel_name));
        receiverRegistry = new ReceiverRegistry(this);
        receiverRegistry.register();
        locationTracker = new LocationTracker(this);
        locationTracker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "location");
        builder.setSmallIcon(R.drawable.company_icon_white);
        builder.setContentTitle(getText(R.string.app_name));
        builder.setContentText(getText(R.string.admin_service_notification_text));
        builder.setOngoing(true);
        // The foreground service type comes from the manifest declaration.
        startForeground(NOTIFICATION_ID, builder.build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationTracker.stop();
        receiverRegistry.unregister();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
