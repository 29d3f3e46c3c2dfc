/*
 * Links one JSON policy key to the device's limit on failed password attempts before a wipe, and
 * reports that limit back. apply passes the JSON integer to DevicePolicyManager for the inherited
 * admin component. writeTo puts the manager's current value into the Bundle under the same key
 * that getKey returns.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class WorkProfileMaxFailedPasswordsWipeRestriction extends VersionGatedPolicy {
    public WorkProfileMaxFailedPasswordsWipeRestriction(Context context, ComponentName componentName, DevicePolicyManager devicePolicyManager) {
        super(context, componentName, devicePolicyManager);
    }

    @Override
    public final void apply(JSONObject json) {
        // If the key is absent or not numeric, optInt gives 0, and that 0 is passed to the manager
        // unchanged.
        int maxFailedPasswords = json.optInt("WorkProfileMaximumFailedPasswordsForWipe", 0);
        policyManager.setMaximumFailedPasswordsForWipe(componentName, maxFailedPasswords);
    }

    @Override
    public final String getKey() {
        return "WorkProfileMaximumFailedPasswordsForWipe";
    }

    @Override
    public final void writeTo(Bundle bundle) {
        bundle.putInt("WorkProfileMaximumFailedPasswordsForWipe", policyManager.getMaximumFailedPasswordsForWipe(componentName));
    }
}
