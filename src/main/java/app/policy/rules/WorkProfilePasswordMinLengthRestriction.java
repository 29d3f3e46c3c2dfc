package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * Work profile minimum password length restriction.
 *
 * <p>Values are stored in prefs on API 31+ devices rather than enforced via device owner API.
 */
public final class WorkProfilePasswordMinLengthRestriction extends VersionGatedPolicy {
    public WorkProfilePasswordMinLengthRestriction(Context context, ComponentName componentName, DevicePolicyManager devicePolicyManager) {
        super(context, componentName, devicePolicyManager);
    }

    @Override
    public final void apply(JSONObject json) {
        // A missing key stores or sets 0.
        int minLength = json.optInt("WorkProfilePasswordMinimumLength", 0);
        // On API 31+ the value only goes to prefs under "workPasswordMinLength".
        // WorkProfileRequiredComplexityRestriction reads that key, so renaming it breaks that
        // rule's reporting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("workPasswordMinLength", minLength);
            // apply() updates the in-memory prefs at once, so writeTo sees the value before the
            // disk write finishes.
            editor.apply();
        } else {
            policyManager.setPasswordMinimumLength(componentName, minLength);
        }
    }

    @Override
    public final String getKey() {
        return "WorkProfilePasswordMinimumLength";
    }

    @Override
    public final void writeTo(Bundle bundle) {
        // Must branch on the same API level as apply, or it reads a store that was never written.
        // An unset pref reads as 0.
        bundle.putInt("WorkProfilePasswordMinimumLength",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PreferenceManager.getDefaultSharedPreferences(context).getInt("workPasswordMinLength", 0)
                        : policyManager.getPasswordMinimumLength(componentName));
    }
}
