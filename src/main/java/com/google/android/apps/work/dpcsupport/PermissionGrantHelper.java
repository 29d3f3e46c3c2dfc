package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Helper for runtime permissions and the proxy service of this app.
 *
 * Checks that required permissions are declared in the app's manifest and, when the app is device
 * or profile owner, grants dangerous permissions programmatically.
 */
final class PermissionGrantHelper {

    private final ComponentName adminComponent;
    private final Context context;
    private final DevicePolicyHelper devicePolicyHelper;

    /**
     * Returns false if the own package can't be read or a permission is missing from the manifest,
     * true otherwise. Dangerous permissions that are not yet granted get granted when possible.
     */
    final boolean grantRequiredPermissions(String[] permissions) {
        boolean z;
        // Flag 4096 asks for requested permissions, so requestedPermissions is filled in.
        PackageInfo ownPackageInfo = getOwnPackageInfo(4096);
        if (ownPackageInfo == null) {
            return false;
        }
        List asList = Arrays.asList(ownPackageInfo.requestedPermissions);
        // Stops at the first permission missing from the manifest. Grants already made for earlier
        // permissions stay in place.
        for (String str : permissions) {
            if (!asList.contains(str)) {
                String valueOf = String.valueOf(str);
                Log.e(
                        "dpcsupport",
                        valueOf.length() != 0 ? "Missing required permission from manifest: "
                                .concat(valueOf) : new String("Missing required permission from manifest: "));
                return false;
            }
            // Runtime grant state exists from API 23 and only an owner may set it. Otherwise only
            // the manifest check runs.
            if (Build.VERSION.SDK_INT >= 23 && devicePolicyHelper.isOwnerApp()) {
                PermissionInfo permissionInfo = null;
                try {
                    permissionInfo = context.getPackageManager().getPermissionInfo(str, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup leaves permissionInfo null, so this permission is not
                    // granted.
                    Log.e("dpcsupport", "Failed to look up permission.", e);
                }
                boolean z2 = false;
                // Base protection level 1 is a dangerous permission.
                if (permissionInfo != null
                        && ((permissionInfo.protectionLevel & 15) == 1)) {
                    z2 = true;
                }
                if (z2) {
                    ComponentName componentName = this.adminComponent;
                    String packageName = context.getPackageName();
                    DevicePolicyManager devicePolicyManager =
                            (DevicePolicyManager)
                                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // Grant state 1 is granted. Only permissions not yet in that state get set to
                    // granted.
                    z = devicePolicyManager.getPermissionGrantState(componentName, packageName,
                            str) == 1;
                    if (!z) {
                        ((DevicePolicyManager)
                                context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                                .setPermissionGrantState(
                                        this.adminComponent,
                                        context.getPackageName(),
                                        str,
                                        1);
                    }
                }
            }
        }
        return true;
    }

    PermissionGrantHelper(Context context, ComponentName adminComponent,
            DevicePolicyHelper devicePolicyHelper) {
        this.adminComponent = adminComponent;
        this.context = context;
        this.devicePolicyHelper = devicePolicyHelper;
    }

    final boolean ensureProxyServiceEnabled() {
        // Flag 4 asks for the app's services, so services is filled in.
        PackageInfo ownPackageInfo = getOwnPackageInfo(4);
        if (ownPackageInfo != null) {
            ServiceInfo[] serviceInfoArr = ownPackageInfo.services;
            if (serviceInfoArr != null) {
                for (ServiceInfo serviceInfo : serviceInfoArr) {
                    // Matched by the fully qualified class name of the proxy service.
                    if (serviceInfo.name.equals(
                            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy")) {
                        // An unexported service can't be bound by other apps, and enabling doesn't
                        // change that, so this is a failure.
                        if (!serviceInfo.exported) {
                            Log.e("dpcsupport", String
                                    .format("Service %s not exported.", serviceInfo.name));
                            return false;
                        }
                        if (!serviceInfo.enabled) {
                            Log.i("dpcsupport", String
                                    .format("Enabling service %s.", serviceInfo.name));
                            // New state 1 enables the component. Flag 1 keeps the app from being
                            // killed by the change.
                            context.getPackageManager().setComponentEnabledSetting(
                                    new ComponentName(context, serviceInfo.name), 1,
                                    1);
                        }
                        return true;
                    }
                }
            }
        }
        // False when the own package can't be read or the proxy service isn't declared.
        return false;
    }

    private PackageInfo getOwnPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Could not find own package.", e);
            // Null tells callers that the own package info is unavailable.
            return null;
        }
    }
}
