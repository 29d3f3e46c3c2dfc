/*
 * Answers questions about the app's standing on the device: whether it or another package holds an
 * active admin, device-owner or profile-owner role through DevicePolicyManager, and whether a
 * caller or this app holds a permission. The permission check combines the runtime permission
 * check with the matching app-op. It also compares two media-browse paging bundles. Every method
 * is static and keeps no state, reading system services or preferences afresh on each call.
 */
package app.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.PermissionChecker;

import java.util.List;

public final class DevicePolicyUtils {
    /**
     * Two bundles match when both paging keys agree, with -1 standing for an absent key, and a
     * null bundle counts as one with neither key. E.g. null against a bundle holding PAGE 2 gives
     * false, while null against an empty bundle gives true.
     */
    public static boolean isPagingBundleEqual(Bundle bundle1, Bundle bundle2) {
        boolean equal = true;
        if (bundle1 == bundle2) {
            return true;
        }
        if (bundle1 == null) {
            return bundle2.getInt("android.media.browse.extra.PAGE", -1) == -1 && bundle2.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1;
        } else if (bundle2 == null) {
            return bundle1.getInt("android.media.browse.extra.PAGE", -1) == -1 && bundle1.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1;
        } else {
            if (bundle1.getInt("android.media.browse.extra.PAGE", -1) != bundle2.getInt("android.media.browse.extra.PAGE", -1) || bundle1.getInt("android.media.browse.extra.PAGE_SIZE", -1) != bundle2.getInt("android.media.browse.extra.PAGE_SIZE", -1)) {
                equal = false;
            }
            return equal;
        }
    }

    public static int checkReadGservicesPermission(Context context) {
        // The caller's package name is only known for a call from this same process. For a
        // cross-process binder call it stays null, so checkPermissionForPackage picks a package
        // from the calling uid.
        String packageName = Binder.getCallingPid() == Process.myPid() ? context.getPackageName() : null;
        return checkPermissionForPackage(context, "com.google.android.providers.gsf.permission.READ_GSERVICES", Binder.getCallingPid(), Binder.getCallingUid(), packageName);
    }
    
    /**
     * Works in two stages. The pid/uid permission check must pass first; then, if the permission
     * maps to an app-op, that op is noted for the package. A permission with no app-op is granted
     * after the first stage alone. The result is a PermissionChecker code, not a PackageManager
     * one.
     */
    public static int checkPermissionForPackage(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PermissionChecker.PERMISSION_DENIED;
        }
        String appOp = AppOpsManagerCompat.permissionToOp(permission);
        if (appOp == null) {
            return PermissionChecker.PERMISSION_GRANTED;
        }
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return PermissionChecker.PERMISSION_DENIED;
            }
            // With no package name given, the first package sharing the uid is used; a uid with no
            // packages is denied.
            packageName = packagesForUid[0];
        }
        return AppOpsManagerCompat.noteProxyOpNoThrow(context, appOp, packageName) != AppOpsManagerCompat.MODE_ALLOWED ? PermissionChecker.PERMISSION_DENIED_APP_OP : PermissionChecker.PERMISSION_GRANTED;
    }

    public static int checkPermissionForSelf(Context context, String permission) {
        return checkPermissionForPackage(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }

    public static boolean hasActiveAdmin(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();

        // Matches on package only, so any admin component of this app counts.
        List<ComponentName> admins = manager.getActiveAdmins();
        if (admins == null) {
            return false;
        }

        for (ComponentName admin : admins) {
            if (admin.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        if (manager.isDeviceOwnerApp(packageName)) {
            return true;
        }

        return false;
    }

    public static boolean hasDeviceOrProfileOwnerAdmin(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        List<ComponentName> admins = manager.getActiveAdmins();
        if (admins == null) {
            return false;
        }

        // Unlike hasActiveAdmin, the package need not be this app's: any active admin from a
        // device-owner or profile-owner package makes this true.
        for (ComponentName admin : admins) {
            String packageName = admin.getPackageName();
            if (manager.isDeviceOwnerApp(packageName) || manager.isProfileOwnerApp(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isProfileOwner(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        return manager.isProfileOwnerApp(packageName);
    }

    public static boolean isAnyOwnerApp(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        return manager.isProfileOwnerApp(packageName) || manager.isDeviceOwnerApp(packageName);
    }

    /**
     * True once an Android for Work (managed Google Play) account has been provisioned for this
     * device: the provisioning callbacks store emm_afw_user_id only on success.
     */
    public static boolean isAfwEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("emm_afw_user_id", null) != null;
    }
}
