package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * Applies only to profile owners on N or later. Subclasses inherit this gate unless they override
 * it.
 */
public abstract class VersionGatedPolicy extends PolicyHandler {

    public VersionGatedPolicy(Context context, ComponentName cn,
                              DevicePolicyManager dpm) {
        super(context, cn, dpm);
    }

    @Override
    public boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner,
            boolean isDeviceOwner) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        return isProfileOwner;
    }
}
