/*
 * Sets and reports the password expiration timeout from the config's "PasswordExpirationTimeout"
 * long. It uses the manager chosen by ParentProfilePolicy.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class PasswordExpirationTimeoutPolicy extends ParentProfilePolicy {

    public PasswordExpirationTimeoutPolicy(Context context, ComponentName cn,
                                           DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public String getKey() {
        return "PasswordExpirationTimeout";
    }

    @Override
    public void apply(JSONObject config) {
        // A missing key sends 0L. The value is passed in milliseconds, as
        // setPasswordExpirationTimeout expects.
        long passwordExpirationTimeout = config.optLong(getKey(), 0L);
        policyManager.setPasswordExpirationTimeout(componentName, passwordExpirationTimeout);
    }

    @Override
    public void writeTo(Bundle restrictions) {
        // Reads through the same manager apply wrote to, so the report matches the same user.
        long passwordExpirationTimeout = policyManager.getPasswordExpirationTimeout(
                componentName);
        restrictions.putLong(getKey(), passwordExpirationTimeout);
    }
}
