/*
 * Gives its subclasses a policy manager that, when possible, acts on the parent profile. The swap
 * happens once, at construction, so subclasses use the inherited policyManager without any extra
 * step. Any active admin, profile owner or device owner runs these handlers.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * Base for policy handlers that apply through the parent profile's policy manager where available.
 */
public abstract class ParentProfilePolicy extends PolicyHandler {

    public ParentProfilePolicy(Context context, ComponentName componentName,
                               DevicePolicyManager policyManager) {
        // The helper is static because instance methods cannot run before the super call
        // completes.
        super(context, componentName, getParentProfileManager(policyManager, componentName));
    }

    private static DevicePolicyManager getParentProfileManager(DevicePolicyManager policyManager,
                                                               ComponentName cn) {
        DevicePolicyManager parent = policyManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // getParentProfileInstance exists only from Android N. If it throws
                // SecurityException, the given manager is kept, and the handler acts on the
                // current user.
                parent = policyManager.getParentProfileInstance(cn);
            } catch (SecurityException e) {
                // keep the given manager
            }
        }
        return parent;
    }

    @Override
    public boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner,
            boolean isDeviceOwner) {
        // Applies to any admin or owner.
        return isActiveAdmin || isProfileOwner || isDeviceOwner;
    }
}
