/*
 * Handles password quality as text names. On Android S and later, the text is stored unchanged in
 * the default shared preferences under "passwordQuality" and read back from there.
 * RequiredPasswordComplexityPolicy also reads that stored text. Below S, the name is mapped to a
 * DevicePolicyManager PASSWORD_QUALITY constant for the manager chosen by ParentProfilePolicy, and
 * writeTo maps the manager's value back to a name.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;

public final class PasswordQualityPolicy extends ParentProfilePolicy {

    public PasswordQualityPolicy(Context context, ComponentName cn,
                                 DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public String getKey() {
        return "PasswordQuality";
    }

    @Override
    public void apply(JSONObject config) {
        // A missing key means "UNSPECIFIED". RequiredPasswordComplexityPolicy treats that value on
        // S as no quality being set.
        String passwordQualityText = config.optString(getKey(), "UNSPECIFIED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The text is stored unchecked, so a name that the switch below would not recognize is
            // reported back unchanged on S.
            editor.putString("passwordQuality", passwordQualityText);
            editor.apply();
        } else {
            // 0 is PASSWORD_QUALITY_UNSPECIFIED, so "UNSPECIFIED" and any name not matched below
            // set unspecified quality.
            int passwordQuality = 0;
            switch (passwordQualityText) {
                case "SOMETHING":
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                    break;
                case "NUMERIC":
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                    break;
                case "NUMERIC_COMPLEX":
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
                    break;
                case "ALPHABETIC":
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                    break;
                case "ALPHANUMERIC":
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                    break;
                case "BIOMETRIC_WEAK":
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
                    break;
                case "COMPLEX":
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                    break;
            }
            policyManager.setPasswordQuality(componentName, passwordQuality);
        }
    }

    @Override
    public void writeTo(Bundle restrictions) {
        // "UNSPECIFIED" is the result whenever nothing below overrides it.
        String passwordQuality = "UNSPECIFIED";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Reads the text apply stored on this SDK level. It defaults to "UNSPECIFIED" if apply
            // never ran.
            passwordQuality = PreferenceManager.getDefaultSharedPreferences(context).getString("passwordQuality", passwordQuality);
        } else {
            // A manager value outside these cases, such as PASSWORD_QUALITY_UNSPECIFIED or
            // PASSWORD_QUALITY_MANAGED, keeps "UNSPECIFIED".
            switch (policyManager.getPasswordQuality(componentName)) {
                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    passwordQuality = "SOMETHING";
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                    passwordQuality = "NUMERIC";
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                    passwordQuality = "NUMERIC_COMPLEX";
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                    passwordQuality = "ALPHABETIC";
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                    passwordQuality = "ALPHANUMERIC";
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:
                    passwordQuality = "BIOMETRIC_WEAK";
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    passwordQuality = "COMPLEX";
                    break;
            }
        }
        restrictions.putString(getKey(), passwordQuality);
    }
}
