/*
 * Sets the required password complexity, only on Android S or later and only for profile or device
 * owners. On S, the minimum-length and quality handlers just store preferences, so apply turns a
 * length or quality given without an explicit complexity into LOW. writeTo then reports such a LOW
 * as "UNSPECIFIED" when those preferences are set. apply reads the "PasswordMinimumLength" and
 * "PasswordQuality" keys from the same config object, so it expects the whole config rather than
 * only its own key.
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

public final class RequiredPasswordComplexityPolicy extends ParentProfilePolicy {

    public RequiredPasswordComplexityPolicy(Context context, ComponentName cn,
                                            DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public String getKey() {
        return "RequiredPasswordComplexity";
    }

    @Override
    public void apply(JSONObject config) {
        int passwordMinimumLength = config.optInt(
                "PasswordMinimumLength", 0);
        String passwordQualityText = config.optString(
                "PasswordQuality", "UNSPECIFIED");
        String complexityText = config.optString(getKey(), "UNSPECIFIED");

        int complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
        // Traces: complexity "HIGH" goes to the switch and gives HIGH. Complexity unspecified with
        // length 6 takes the else branch and gives LOW. Everything unspecified with length 0
        // matches no case and stays NONE. An unknown text such as "MAX" also stays NONE.
        if (!TextUtils.equals(complexityText, "UNSPECIFIED") || (passwordMinimumLength <= 0 &&
                TextUtils.equals(passwordQualityText, "UNSPECIFIED"))) {
            switch (complexityText) {
                case "LOW":
                    complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
                    break;
                case "MEDIUM":
                    complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
                    break;
                case "HIGH":
                    complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
                    break;
            }
        } else {
            // Apply low complexity if the minimum length or quality is set.
            complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
        }
        // This call takes no admin component and goes to the manager chosen by
        // ParentProfilePolicy.
        policyManager.setRequiredPasswordComplexity(complexity);
    }

    @Override
    public boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner,
            boolean isDeviceOwner) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        return isProfileOwner || isDeviceOwner;
    }

    @Override
    public void writeTo(Bundle restrictions) {
        String complexityText = "UNSPECIFIED";
        switch (policyManager.getRequiredPasswordComplexity()) {
            case DevicePolicyManager.PASSWORD_COMPLEXITY_LOW:
                complexityText = "LOW";
                break;
            case DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM:
                complexityText = "MEDIUM";
                break;
            case DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH:
                complexityText = "HIGH";
                break;
        }
        // These are the default preferences written on S by PasswordMinimumLengthPolicy and
        // PasswordQualityPolicy.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int passwordMinimumLength = preferences.getInt(
                "passwordMinLength", 0);
        String passwordQualityText = preferences.getString(
                "passwordQuality", "UNSPECIFIED");
        // Low complexity derived from the minimum length or quality is reported as unspecified.
        if (passwordMinimumLength <= 0 && TextUtils.equals(passwordQualityText, "UNSPECIFIED") ||
                !TextUtils.equals(complexityText, "LOW")) {
            // Because && binds before ||, this runs when no length and no quality are stored, or
            // when the manager's complexity is not LOW. For example, HIGH with a length of 6
            // reports "HIGH".
            restrictions.putString(getKey(), complexityText);
        } else {
            // Reached only when the manager holds LOW and a length or quality is stored. For
            // example, LOW with passwordMinLength 6 reports "UNSPECIFIED".
            restrictions.putString(getKey(), "UNSPECIFIED");
        }
    }
}
