/*
 * Sets and reports the number of failed password attempts allowed before a wipe. It goes through
 * the manager chosen by ParentProfilePolicy, and the config key is the same as getKey().
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class MaximumFailedPasswordsForWipePolicy extends ParentProfilePolicy {

    public MaximumFailedPasswordsForWipePolicy(Context context, ComponentName cn,
                                               DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public String getKey() {
        return "MaximumFailedPasswordsForWipe";
    }

    @Override
    public void apply(JSONObject config) {
        // A missing or non-numeric value sends 0. Any other integer is passed to the manager
        // unchanged.
        int maximumFailedPasswordsForWipe = config.optInt(getKey(), 0);
        policyManager.setMaximumFailedPasswordsForWipe(
                componentName, maximumFailedPasswordsForWipe);
    }

    @Override
    public void writeTo(Bundle restrictions) {
        // Read through the same manager that apply writes to, so both refer to the same user.
        int maximumFailedPasswordsForWipe = policyManager.getMaximumFailedPasswordsForWipe(
                componentName);
        // Reports whatever the manager currently holds, which may come from another admin rather
        // than from apply.
        restrictions.putInt(getKey(), maximumFailedPasswordsForWipe);
    }
}
