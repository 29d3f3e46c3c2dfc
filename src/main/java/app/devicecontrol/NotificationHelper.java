/*
 * Creates notification channels on API 26 and above and does nothing on older versions. It also
 * starts the admin service in the way that fits the platform version and owner state.
 */
package app.devicecontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.util.DevicePolicyUtils;

import in.pribelix.mdm.services.DeviceAdminForegroundService;
import in.pribelix.mdm.services.DeviceAdminService;

/**
 * Creates notification channels and starts the appropriate admin service for the Android version.
 */
public final class NotificationHelper {

    /**
     * Uses the fixed channel id "location" with low importance.
     */
    public static void createLocationChannel(NotificationManager manager, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("location", name, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static void createChannel(NotificationManager manager, String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Below API 26, or when the app is not an owner app, it starts the foreground service:
     * startService before API 26 and startForegroundService on API 26 and above. Otherwise it
     * enables the DeviceAdminService component without killing the app.
     */
    public static void startAdminService(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !DevicePolicyUtils.isAnyOwnerApp(context)) {
            Intent intent = new Intent(context, DeviceAdminForegroundService.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            } else {
                context.startForegroundService(intent);
            }
        } else {
            PackageManager packageManager = context.getPackageManager();
            ComponentName component = new ComponentName(context.getApplicationContext(), DeviceAdminService.class);
            packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
