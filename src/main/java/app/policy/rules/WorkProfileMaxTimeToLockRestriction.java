/*
 * Links one JSON policy key to the device's maximum time to lock, and reports it back. apply sends
 * the JSON long to DevicePolicyManager for the inherited admin component. writeTo reads the
 * manager's value into the Bundle under the key that getKey returns.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class WorkProfileMaxTimeToLockRestriction extends VersionGatedPolicy {
    public WorkProfileMaxTimeToLockRestriction(Context context, ComponentName componentName, DevicePolicyManager devicePolicyManager) {
        super(context, componentName, devicePolicyManager);
    }

    @Override
    public final void apply(JSONObject json) {
        // If the key is absent or not numeric, optLong gives 0, and that 0 is applied as is.
        long timeToLock = json.optLong("WorkProfileMaximumTimeToLock", 0L);
        policyManager.setMaximumTimeToLock(componentName, timeToLock);
    }

    @Override
    public final String getKey() {
        return "WorkProfileMaximumTimeToLock";
    }

    @Override
    public final void writeTo(Bundle bundle) {
        bundle.putLong("WorkProfileMaximumTimeToLock", policyManager.getMaximumTimeToLock(componentName));
    }
}
