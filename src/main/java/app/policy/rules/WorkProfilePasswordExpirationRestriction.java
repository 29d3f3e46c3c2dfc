/*
 * Links one JSON policy key to the password expiration timeout, and reports it back. apply sends
 * the JSON long to DevicePolicyManager for the inherited admin component. writeTo copies the
 * manager's current timeout into the Bundle under the key that getKey returns, so a round trip
 * uses one key name.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class WorkProfilePasswordExpirationRestriction extends VersionGatedPolicy {
    public WorkProfilePasswordExpirationRestriction(Context context, ComponentName componentName, DevicePolicyManager devicePolicyManager) {
        super(context, componentName, devicePolicyManager);
    }

    @Override
    public final void apply(JSONObject json) {
        // If the key is missing or not numeric, the timeout falls back to 0, and that 0 is still
        // sent to the manager.
        long expirationTimeout = json.optLong("WorkProfilePasswordExpirationTimeout", 0L);
        policyManager.setPasswordExpirationTimeout(componentName, expirationTimeout);
    }

    @Override
    public final String getKey() {
        return "WorkProfilePasswordExpirationTimeout";
    }

    @Override
    public final void writeTo(Bundle bundle) {
        bundle.putLong("WorkProfilePasswordExpirationTimeout", policyManager.getPasswordExpirationTimeout(componentName));
    }
}
