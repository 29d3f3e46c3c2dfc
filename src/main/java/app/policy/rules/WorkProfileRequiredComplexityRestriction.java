/*
 * Sets and reports the required password complexity for a work profile. It reads the legacy
 * minimum length and quality keys as well as its own. apply turns the JSON into a
 * DevicePolicyManager complexity level and sets it. writeTo reads the level back, then checks the
 * prefs that the minimum length and quality rules write on API 31 and later to decide whether a
 * LOW level is reported as LOW. isApplicable limits the rule to profile owners on API 31 and
 * later, the same level at which those rules switch to prefs.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * Work profile required password complexity restriction.
 */
public final class WorkProfileRequiredComplexityRestriction extends VersionGatedPolicy {
    public WorkProfileRequiredComplexityRestriction(Context context, ComponentName componentName, DevicePolicyManager devicePolicyManager) {
        super(context, componentName, devicePolicyManager);
    }

    @Override
    public final void apply(JSONObject json) {
        // Stays 0 when a named complexity is anything other than MEDIUM, LOW or HIGH.
        int complexity = 0;
        int minLength = json.optInt("WorkProfilePasswordMinimumLength", 0);
        String quality = json.optString("WorkProfilePasswordQuality", "UNSPECIFIED");
        String complexityName = json.optString("WorkProfileRequiredPasswordComplexity", "UNSPECIFIED");
        // Without an explicit complexity, a legacy minimum length or quality is enforced as LOW.
        if (!TextUtils.equals(complexityName, "UNSPECIFIED") || minLength <= 0 && TextUtils.equals(quality, "UNSPECIFIED")) {
            // This branch runs when a complexity is named, or when neither legacy key is set,
            // because && binds tighter than ||. Example: HIGH with minimum length 6 still sets
            // HIGH. All three unset also lands here, and since UNSPECIFIED matches no case, it
            // sets 0.
            switch (complexityName) {
                case "MEDIUM":
                    complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
                    break;
                case "LOW":
                    complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
                    break;
                case "HIGH":
                    complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
                    break;
            }
        } else {
            // Example: no complexity and minimum length 6 gives LOW. So does no complexity with
            // quality NUMERIC and length 0.
            complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
        }
        // This call always runs, so a 0 from an unmatched name replaces any earlier level. Unlike
        // the sibling rules, it passes no admin component.
        policyManager.setRequiredPasswordComplexity(complexity);
    }

    @Override
    public final boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner, boolean isDeviceOwner) {
        // Both conditions must hold: an active admin or device owner alone gets false. The API 31
        // gate matches the split in the length and quality rules, so the prefs read in writeTo are
        // ones those rules actually write.
        return isProfileOwner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    @Override
    public final String getKey() {
        return "WorkProfileRequiredPasswordComplexity";
    }

    @Override
    public final void writeTo(Bundle bundle) {
        String value;
        // Maps the level back to the names that apply accepts. Any other value, including 0,
        // becomes UNSPECIFIED.
        int requiredPasswordComplexity = policyManager.getRequiredPasswordComplexity();
        if (requiredPasswordComplexity != DevicePolicyManager.PASSWORD_COMPLEXITY_LOW) {
            if (requiredPasswordComplexity != DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM) {
                if (requiredPasswordComplexity != DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH) {
                    value = "UNSPECIFIED";
                } else {
                    value = "HIGH";
                }
            } else {
                value = "MEDIUM";
            }
        } else {
            value = "LOW";
        }
        // These are the pref keys that the minimum length and quality rules write on API 31 and
        // later. Unset prefs read as 0 and UNSPECIFIED, which makes the check below false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int minLength = preferences.getInt("workPasswordMinLength", 0);
        String quality = preferences.getString("workPasswordQuality", "UNSPECIFIED");
        // A LOW complexity that only stands in for a legacy minimum length or quality is reported as unspecified.
        if ((minLength > 0 || !TextUtils.equals(quality, "UNSPECIFIED")) && TextUtils.equals(value, "LOW")) {
            // Example: the prefs hold length 8 and the manager reports LOW, so UNSPECIFIED is
            // written. That matches the JSON, which named no complexity. A LOW that was set
            // explicitly while a legacy pref exists is reported the same way.
            value = "UNSPECIFIED";
        }
        bundle.putString("WorkProfileRequiredPasswordComplexity", value);
    }
}
