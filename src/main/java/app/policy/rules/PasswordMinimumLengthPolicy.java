/*
 * Handles the minimum password length. On Android S and later, the value is only stored in the
 * default shared preferences under "passwordMinLength", not in the "mdm.policies" preferences and
 * not on the manager. RequiredPasswordComplexityPolicy reads that stored value. Below S, the
 * length is set on, and read from, the manager chosen by ParentProfilePolicy.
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

public final class PasswordMinimumLengthPolicy extends ParentProfilePolicy {

    public PasswordMinimumLengthPolicy(Context context, ComponentName cn,
                                       DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public String getKey() {
        return "PasswordMinimumLength";
    }

    @Override
    public void apply(JSONObject config) {
        // A missing key gives 0, which on S and later also tells RequiredPasswordComplexityPolicy
        // that no length was set.
        int passwordMinimumLength = config.optInt(getKey(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // These are the default preferences, separate from the "mdm.policies" store returned
            // by getPreferences.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("passwordMinLength", passwordMinimumLength);
            editor.apply();
        } else {
            policyManager.setPasswordMinimumLength(componentName, passwordMinimumLength);
        }
    }

    @Override
    public void writeTo(Bundle restrictions) {
        // Must read the same store that apply wrote to on this SDK level, or the reported value
        // drifts.
        int passwordMinimumLength = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PreferenceManager.getDefaultSharedPreferences(context).getInt("passwordMinLength", 0)
                : policyManager.getPasswordMinimumLength(componentName);
        // For example, after applying 8 on S, the value 8 is read back from preferences, even
        // though the manager was never called.
        restrictions.putInt(getKey(), passwordMinimumLength);
    }
}
