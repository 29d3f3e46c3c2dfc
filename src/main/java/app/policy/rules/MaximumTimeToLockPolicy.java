/*
 * Sets the maximum time to lock from the config's "MaximumTimeToLock" value and reports the
 * manager's current value. It uses the manager chosen by ParentProfilePolicy.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class MaximumTimeToLockPolicy extends ParentProfilePolicy {

    public MaximumTimeToLockPolicy(Context context, ComponentName cn,
                                   DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public String getKey() {
        return "MaximumTimeToLock";
    }

    @Override
    public void apply(JSONObject config) {
        // The value goes unchanged to setMaximumTimeToLock, which takes milliseconds. A missing
        // key sends 0.
        long maximumTimeToLock = config.optLong(getKey(), 0L);
        policyManager.setMaximumTimeToLock(componentName, maximumTimeToLock);
    }

    @Override
    public void writeTo(Bundle restrictions) {
        long maximumTimeToLock = policyManager.getMaximumTimeToLock(componentName);
        restrictions.putLong(getKey(), maximumTimeToLock);
    }
}
