/*
 * Answers whether this app's own package holds device admin, device owner or profile owner status.
 * Each check asks DevicePolicyManager, using the package name of the context that both fields come
 * from.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Helper for Device Policy Manager actions.
 */
final class DevicePolicyHelper {

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;

    DevicePolicyHelper(Context context) {
        this.context = context;
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Returns whether any active device admin belongs to this app's package.
     */
    final boolean hasActiveAdmin() {
        // getActiveAdmins yields null when no admin is active, so that case returns false before
        // the loop. The list is then fetched again to iterate it.
        if (devicePolicyManager.getActiveAdmins() == null) {
            return false;
        }
        for (ComponentName activeAdmin : devicePolicyManager.getActiveAdmins()) {
            if (activeAdmin.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    final boolean isOwnerApp() {
        // True when either owner check holds, so a device owner app and a profile owner app both
        // count.
        return isDeviceOwnerApp() || isProfileOwnerApp();
    }

    final boolean isDeviceOwnerApp() {
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    final boolean isProfileOwnerApp() {
        return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    }
}
