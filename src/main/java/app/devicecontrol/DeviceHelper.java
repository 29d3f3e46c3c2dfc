/*
 * Holds static helpers for device management. They check and grant runtime permissions, collect
 * identifiers for the device, test for lock task mode, and reset the stored management state.
 * resetDevice writes status 2, which LocationTracker.isTrackingAllowed requires before any
 * tracking starts.
 */
package app.devicecontrol;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.mdm.MdmPreferences;
import app.util.ResourceFileUtils;

import device.MacAddressProvider;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.services.FCMService;

import mdm.client.CheckinResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility helpers for permission queries, device info collection, and MDM state resets.
 */
public final class DeviceHelper {

    /**
     * Below API 23 this always returns true. Otherwise it returns true only if
     * checkSelfPermission gives 0 for every entry, so an empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Always includes ANDROID_ID and WiFiMAC. deviceId is added only when it is non-null, so the
     * map holds either two or three keys.
     */
    public static Map collectDeviceInfo(String deviceId, Context context) {
        HashMap info = new HashMap();
        info.put("ANDROID_ID", Settings.Secure.getString(context.getContentResolver(), "android_id"));
        if (deviceId != null) {
            info.put("deviceId", deviceId);
        }
        info.put("WiFiMAC", MacAddressProvider.getMacAddress(context, MDMDeviceAdminReceiver.getComponentName(context)));
        return info;
    }

    /**
     * Does nothing below API 23. Otherwise it sets each permission to granted for the admin
     * component's own package, in array order.
     */
    public static void grantPermissions(DevicePolicyManager manager, ComponentName admin, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        for (String permission : permissions) {
            manager.setPermissionGrantState(admin, admin.getPackageName(), permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    /**
     * Cancels every notification, then stores status 2 together with the mdm, checkin and token
     * values from the checkin result. After that it refreshes the messaging token and schedules
     * the sync workers, so both of those steps see the new preferences.
     */
    public static void resetDevice(CheckinResult result, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        notificationManager.cancelAll();
        MdmPreferences preferences = new MdmPreferences(context);
        preferences.setMdmStatus(2);
        preferences.setMdm(result.mdm);
        preferences.setCheckin(result.checkin);
        preferences.setToken(result.token);
        FCMService.refreshToken(context);
        ResourceFileUtils.scheduleSyncWorkers();
    }

    /**
     * On API 23 and above, any state other than LOCK_TASK_MODE_NONE counts as locked, so pinned
     * mode returns true as well. Older versions use the boolean query.
     */
    public static boolean isInLockTaskMode(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int state = activityManager.getLockTaskModeState();
            boolean locked = true;
            if (state == ActivityManager.LOCK_TASK_MODE_NONE) {
                locked = false;
            }
            return locked;
        } else {
            return activityManager.isInLockTaskMode();
        }
    }
}
