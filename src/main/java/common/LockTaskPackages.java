package common;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Sets the packages allowed to enter lock task mode, through the admin component, on ARC (Chrome
 * OS) devices; elsewhere the allowlist is the app's own (ProfileProvisioner, PolicyController).
 */
public final class LockTaskPackages {
    private final ComponentName adminComponent;
    private final DevicePolicyManager devicePolicyManager;
    private final boolean arc;

    public LockTaskPackages(Context context, ComponentName adminComponent) {
        this.adminComponent = adminComponent;
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.arc = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public final void setPackages(List<String> packages) {
        if (!arc) {
            return;
        }
        try {
            devicePolicyManager.setLockTaskPackages(adminComponent, packages.toArray(new String[0]));
        } catch (SecurityException e) {
            // Only a device owner, or the profile owner of an affiliated user, may set them; other
            // profile owners go on without.
            Log.w("dpcsupport", "Cannot set lock task packages.", e);
        }
    }
}
