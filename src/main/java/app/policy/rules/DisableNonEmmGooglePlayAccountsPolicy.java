/*
 * Stores the boolean "DisableNonEMMGooglePlayAccounts" from the config in the "mdm.policies"
 * preferences and reports it back. It makes no device policy manager call, and only profile or
 * device owners run it.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public final class DisableNonEmmGooglePlayAccountsPolicy extends PolicyHandler {

    public DisableNonEmmGooglePlayAccountsPolicy(Context context, ComponentName cn,
                                                 DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner,
            boolean isDeviceOwner) {
        return isProfileOwner || isDeviceOwner;
    }

    @Override
    public String getKey() {
        return "DisableNonEMMGooglePlayAccounts";
    }

    @Override
    public void apply(JSONObject config) {
       // A config without the key stores false, so applying a config always overwrites the earlier
       // value.
       getPreferences().edit().putBoolean("DisableNonEMMGooglePlayAccounts",
               config.optBoolean("DisableNonEMMGooglePlayAccounts")).apply();
    }

    @Override
    public void writeTo(Bundle restrictions) {
        // Reports false when apply has never stored a value.
        restrictions.putBoolean("DisableNonEMMGooglePlayAccounts", getPreferences().getBoolean(
                        "DisableNonEMMGooglePlayAccounts", false));
    }
}
