/*
 * Checks the app's own manifest through PackageManager for requested permissions and for the
 * ManagedConfigurationsProxy service. grantRequiredPermissions walks the given permissions in
 * order. From Android M on, and only when this app is device or profile owner, it uses the admin
 * component to set the grant state of those with dangerous protection. ensureProxyServiceEnabled
 * finds the proxy among the declared services and enables it when it is exported but disabled.
 * Both methods read package info through getOwnPackageInfo, which turns a missing package into
 * null.
 */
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
        boolean alreadyGranted;
        // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
        PackageInfo ownPackageInfo = getOwnPackageInfo(PackageManager.GET_PERMISSIONS);
        if (ownPackageInfo == null) {
            return false;
        }
        List requestedPermissions = Arrays.asList(ownPackageInfo.requestedPermissions);
        for (String permission : permissions) {
            // The loop stops at the first permission absent from the manifest, and permissions
            // earlier in the array may already have been granted by then.
            if (!requestedPermissions.contains(permission)) {
                String valueOf = String.valueOf(permission);
                Log.e(
                        "dpcsupport",
                        valueOf.length() != 0 ? "Missing required permission from manifest: "
                                .concat(valueOf) : new String("Missing required permission from manifest: "));
                return false;
            }
            // Programmatic grants need runtime permissions (API 23) and owner status. Without
            // them, a permission that is declared in the manifest is enough for the call to
            // succeed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && devicePolicyHelper.isOwnerApp()) {
                PermissionInfo permissionInfo = null;
                try {
                    permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup leaves permissionInfo null, so the permission is treated as
                    // not dangerous and skipped rather than failing the call.
                    Log.e("dpcsupport", "Failed to look up permission.", e);
                }
                boolean dangerous = false;
                // Only the base bits of protectionLevel are compared, so flag bits do not hide a
                // dangerous permission. For example, a level of 0x11 (dangerous plus the
                // privileged flag) masked with 0xf gives 1, which is PROTECTION_DANGEROUS.
                if (permissionInfo != null
                        && ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                                == PermissionInfo.PROTECTION_DANGEROUS)) {
                    dangerous = true;
                }
                if (dangerous) {
                    ComponentName componentName = this.adminComponent;
                    String packageName = context.getPackageName();
                    DevicePolicyManager devicePolicyManager =
                            (DevicePolicyManager)
                                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // Only permissions not yet granted get set to granted.
                    alreadyGranted = devicePolicyManager.getPermissionGrantState(componentName, packageName,
                            permission) == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
                    if (!alreadyGranted) {
                        // Grants the permission to the app's own package, with the admin component
                        // as the caller.
                        devicePolicyManager.setPermissionGrantState(
                                this.adminComponent,
                                context.getPackageName(),
                                permission,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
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

    /**
     * Returns true when the proxy service is found and exported, whether or not it had to be
     * enabled. Returns false when the package, its services or that service cannot be found, or
     * when the service is not exported.
     */
    final boolean ensureProxyServiceEnabled() {
        PackageInfo ownPackageInfo = getOwnPackageInfo(PackageManager.GET_SERVICES);
        if (ownPackageInfo != null) {
            ServiceInfo[] serviceInfoArr = ownPackageInfo.services;
            if (serviceInfoArr != null) {
                for (ServiceInfo serviceInfo : serviceInfoArr) {
                    if (serviceInfo.name.equals(
                            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy")) {
                        if (!serviceInfo.exported) {
                            Log.e("dpcsupport", String
                                    .format("Service %s not exported.", serviceInfo.name));
                            return false;
                        }
                        if (!serviceInfo.enabled) {
                            Log.i("dpcsupport", String
                                    .format("Enabling service %s.", serviceInfo.name));
                            // DONT_KILL_APP keeps the app's process running while the component
                            // state changes.
                            context.getPackageManager().setComponentEnabledSetting(
                                    new ComponentName(context, serviceInfo.name),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null on NameNotFoundException, and callers treat null as failure.
     */
    private PackageInfo getOwnPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Could not find own package.", e);
            return null;
        }
    }
}
