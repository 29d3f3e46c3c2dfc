/*
 * Sets the device-owner lock screen message from the config's "LockScreenMessage" string and
 * reports the current message back from the manager. It applies only to device owners on Android N
 * or later.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

public final class LockScreenMessagePolicy extends PolicyHandler {

    public LockScreenMessagePolicy(Context context, ComponentName cn,
                                   DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner,
            boolean isDeviceOwner) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        return isDeviceOwner;
    }

    @Override
    public String getKey() {
        return "LockScreenMessage";
    }

    @Override
    public void apply(JSONObject config) {
        // A missing key sends an empty string, so applying a config without a message replaces any
        // earlier one.
        String message = config.optString("LockScreenMessage", "");
        policyManager.setDeviceOwnerLockScreenInfo(componentName, message);
    }

    @Override
    public void writeTo(Bundle restrictions) {
        CharSequence lockScreenMessage = policyManager.getDeviceOwnerLockScreenInfo();
        // The CharSequence is flattened to a String, and a null from the manager is reported as
        // null.
        restrictions.putString("LockScreenMessage", lockScreenMessage != null ? lockScreenMessage.toString(): null);
    }
}
