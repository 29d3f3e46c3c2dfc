/*
 * Carries the work profile password quality by name, such as NUMERIC or COMPLEX, between JSON,
 * device state and a Bundle. On API 31 and later, apply only stores the name in default shared
 * preferences under workPasswordQuality, and writeTo reads it back from there. On earlier levels,
 * apply turns the name into a DevicePolicyManager quality constant, and writeTo turns the
 * manager's current constant back into a name. WorkProfileRequiredComplexityRestriction also reads
 * the stored name, so the pref key must stay the same in all three places.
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

/**
 * Work profile password quality restriction.
 *
 * <p>Values are stored in prefs on API 31+ devices rather than enforced via device owner API.
 */
public final class WorkProfilePasswordQualityRestriction extends VersionGatedPolicy {
    public WorkProfilePasswordQualityRestriction(Context context, ComponentName componentName, DevicePolicyManager devicePolicyManager) {
        super(context, componentName, devicePolicyManager);
    }

    @Override
    public final void apply(JSONObject json) {
        // An absent key gives UNSPECIFIED. On the older path that name matches no case below, so
        // quality stays 0.
        String qualityName = json.optString("WorkProfilePasswordQuality", "UNSPECIFIED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The name is stored as given, including names the switch below doesn't know, and
            // writeTo later reports it back word for word.
            editor.putString("workPasswordQuality", qualityName);
            editor.apply();
        } else {
            // Starts at 0, so any name outside the seven cases sets 0. The switch on String is
            // case sensitive: "numeric" in lower case matches nothing and also gives 0.
            int quality = 0;
            switch (qualityName) {
                case "SOMETHING":
                    quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                    break;
                case "NUMERIC":
                    quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                    break;
                case "BIOMETRIC_WEAK":
                    quality = DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
                    break;
                case "ALPHABETIC":
                    quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                    break;
                case "ALPHANUMERIC":
                    quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                    break;
                case "NUMERIC_COMPLEX":
                    quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
                    break;
                case "COMPLEX":
                    quality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                    break;
            }
            // This call runs even when no case matched, so an unknown name sets quality 0 instead
            // of keeping the earlier setting.
            policyManager.setPasswordQuality(componentName, quality);
        }
    }

    @Override
    public final String getKey() {
        return "WorkProfilePasswordQuality";
    }

    @Override
    public final void writeTo(Bundle bundle) {
        // This default is reported when the pref is unset on API 31 and later. On older levels it
        // is reported when the manager returns a constant outside the seven handled ones.
        String value = "UNSPECIFIED";
        int passwordQuality;

        // Must use the same API split and pref key as apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Returns exactly the name that apply stored, with no mapping, or UNSPECIFIED if
            // nothing was stored.
            value = PreferenceManager.getDefaultSharedPreferences(context).getString("workPasswordQuality", "UNSPECIFIED");
        } else {
            // The nested checks reverse the switch in apply. Each handled constant maps back to
            // the name apply accepts, so ALPHANUMERIC applied on an older device reads back as
            // ALPHANUMERIC.
            passwordQuality = policyManager.getPasswordQuality(componentName);
            if (passwordQuality != DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) {
                if (passwordQuality != DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                    if (passwordQuality != DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                        if (passwordQuality != DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX) {
                            if (passwordQuality != DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                                if (passwordQuality != DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
                                    // Any other constant, including 0, leaves value as
                                    // UNSPECIFIED.
                                    if (passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                                        value = "COMPLEX";
                                    }
                                } else {
                                    value = "ALPHANUMERIC";
                                }
                            } else {
                                value = "ALPHABETIC";
                            }
                        } else {
                            value = "NUMERIC_COMPLEX";
                        }
                    } else {
                        value = "NUMERIC";
                    }
                } else {
                    value = "SOMETHING";
                }
            } else {
                value = "BIOMETRIC_WEAK";
            }
        }

        // The Bundle key matches the JSON key that apply reads.
        bundle.putString("WorkProfilePasswordQuality", value);
    }
}
