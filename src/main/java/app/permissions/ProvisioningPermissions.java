package app.permissions;

import android.Manifest;

/**
 * The runtime permissions the agent needs from enrollment on: an owner grants them to itself
 * through DevicePolicyManager, otherwise the user is asked. Each one is also a uses-permission of
 * the manifest.
 */
public final class ProvisioningPermissions {

    private ProvisioningPermissions() {
    }

    public static String[] getPermissions() {
        return new String[] {
                // The device identifiers sent at checkin.
                Manifest.permission.READ_PHONE_STATE,
                // Device location; from Android 12 on, fine location is only granted together with
                // coarse.
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }
}
