/*
 * Links one JSON policy key to the password history length, and reports it back. apply sends the
 * JSON integer to DevicePolicyManager for the inherited admin component. writeTo puts the
 * manager's value into the Bundle. The JSON key, the Bundle key and getKey all use the same
 * string.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class WorkProfilePasswordHistoryRestriction extends VersionGatedPolicy {
    public WorkProfilePasswordHistoryRestriction(Context context, ComponentName componentName, DevicePolicyManager devicePolicyManager) {
        super(context, componentName, devicePolicyManager);
    }

    @Override
    public final void apply(JSONObject json) {
        // If the key is absent or not numeric, the value defaults to 0, which is applied rather
        // than skipped.
        int historyLength = json.optInt("WorkProfilePasswordHistoryRestriction", 0);
        policyManager.setPasswordHistoryLength(componentName, historyLength);
    }

    @Override
    public final String getKey() {
        return "WorkProfilePasswordHistoryRestriction";
    }

    @Override
    public final void writeTo(Bundle bundle) {
        bundle.putInt("WorkProfilePasswordHistoryRestriction", policyManager.getPasswordHistoryLength(componentName));
    }
}
