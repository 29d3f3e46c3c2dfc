/*
 * Sets and reports the password history length. The config key "PasswordHistoryRestriction" feeds
 * setPasswordHistoryLength on the manager chosen by ParentProfilePolicy.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class PasswordHistoryRestrictionPolicy extends ParentProfilePolicy {

    public PasswordHistoryRestrictionPolicy(Context context, ComponentName cn,
                                            DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public String getKey() {
        return "PasswordHistoryRestriction";
    }

    @Override
    public void apply(JSONObject config) {
        // A missing or non-numeric value sends 0. Any other integer is passed unchanged.
        int passwordHistoryRestriction = config.optInt(getKey(), 0);
        policyManager.setPasswordHistoryLength(componentName, passwordHistoryRestriction);
    }

    @Override
    public void writeTo(Bundle restrictions) {
        int passwordHistoryRestriction = policyManager.getPasswordHistoryLength(componentName);
        restrictions.putInt(getKey(), passwordHistoryRestriction);
    }
}
