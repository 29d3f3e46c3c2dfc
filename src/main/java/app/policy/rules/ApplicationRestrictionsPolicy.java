/*
 * Converts per-package managed app restrictions between JSON and Bundles, and pushes them to the
 * device policy manager. bundleToJson and jsonToBundle mirror each other. Each Bundle entry
 * becomes one object in a "managedProperty" array, holding "key" and one typed value field, and
 * nested Bundles recurse. apply first resets every package recorded in the "mdm.policies"
 * preferences. It then sets restrictions from the config and records those package names, so
 * writeTo reads back exactly the packages apply touched. Only profile or device owners run it.
 */
package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import device.IteratorIterable;
import device.Logger;

public final class ApplicationRestrictionsPolicy extends PolicyHandler {

    /**
     * One string serves three roles: the config key apply reads, the preferences key holding the
     * recorded package set, and the key writeTo fills in the output Bundle.
     */
    public static final String APPLICATION_RESTRICTIONS_KEY = "ApplicationRestrictions";

    public ApplicationRestrictionsPolicy(Context context, ComponentName componentName,
                                         DevicePolicyManager policyManager) {
        super(context, componentName, policyManager);
    }

    /**
     * Example: a Bundle {"a": 5, "b": true} becomes
     * {"managedProperty":[{"key":"a","valueInteger":5},{"key":"b","valueBool":true}]}, with
     * entries in keySet order.
     */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONArray values = new JSONArray();
        for (String key: bundle.keySet()) {
            JSONObject managedProperty = new JSONObject();
            managedProperty.put("key", key);
            Object value = bundle.get(key);
            if (value instanceof Integer) {
                managedProperty.put("valueInteger", value);
            } else if (value instanceof Boolean) {
                managedProperty.put("valueBool", value);
            } else if (value instanceof String) {
                managedProperty.put("valueString", value);
            } else if (value instanceof String[]) {
                String[] properties = (String[]) value;
                JSONArray stringArray = new JSONArray();
                for (String p: properties) {
                    stringArray.put(p);
                }
                managedProperty.put("valueStringArray", stringArray);
            } else if (value instanceof Parcelable) {
                // Any Parcelable value is converted as a nested Bundle, recursively, so its JSON
                // is another object with its own "managedProperty" array.
                managedProperty.put("valueBundle", bundleToJson((Bundle) value));
            } else if (value instanceof Parcelable[]){
                // Each array element is converted as a nested Bundle, giving a JSON array of
                // objects shaped like this method's result.
                Parcelable[] properties = (Parcelable[]) value;
                JSONArray bundleArray = new JSONArray();
                for (Parcelable p: properties) {
                    bundleArray.put(bundleToJson((Bundle) p));
                }
                managedProperty.put("valueBundleArray", bundleArray);
            } else {
                // Other value types, such as long, and null values are logged and left out of the
                // result.
                Logger.error("Type " + (value != null ? value.getClass().toString() : null) + " not recognized");
                continue;
            }
            // Only entries with a recognized value type reach this point.
            values.put(managedProperty);
        }
        JSONObject restrictions = new JSONObject();
        restrictions.put("managedProperty", values);
        return restrictions;
    }

    /**
     * Reverses bundleToJson. A null config, or one without "managedProperty", yields an empty
     * Bundle, and apply then sets that empty Bundle, clearing the package. Entries that are not
     * objects or lack "key" are skipped. If an entry has several value fields, the first in the
     * order integer, bool, string, string array, bundle, bundle array wins. An entry with none of
     * them is dropped.
     */
    public static Bundle jsonToBundle(JSONObject config) {
        Bundle bundle = new Bundle();
        if (config == null || !config.has("managedProperty")) {
            return bundle;
        }
        JSONArray properties = config.optJSONArray("managedProperty");
        for (int i = 0; i < properties.length(); i++) {
            JSONObject property = properties.optJSONObject(i);
            if (property == null) {
                continue;
            }
            // The null fallback lets a missing "key" be detected and the entry skipped.
            String key = property.optString("key", null);
            if (key == null) {
                continue;
            }
            if (property.has("valueInteger")) {
                bundle.putInt(key, property.optInt("valueInteger"));
            } else if (property.has("valueBool")) {
                bundle.putBoolean(key, property.optBoolean("valueBool"));
            } else if (property.has("valueString")) {
                bundle.putString(key, property.optString("valueString"));
            } else if (property.has("valueStringArray")) {
                JSONArray array = property.optJSONArray("valueStringArray");
                String[] values = new String[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    values[j] = array.optString(j);
                }
                bundle.putStringArray(key, values);
            } else if (property.has("valueBundle")) {
                // A "valueBundle" that is not an object gives a null config, which recurses to an
                // empty Bundle.
                bundle.putParcelable(key, jsonToBundle(property.optJSONObject("valueBundle")));
            } else if (property.has("valueBundleArray")) {
                JSONArray array = property.optJSONArray("valueBundleArray");
                Bundle[] bundles = new Bundle[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    // Array elements that are not objects become empty Bundles, so the array keeps
                    // its length.
                    bundles[j] = jsonToBundle(array.optJSONObject(j));
                }
                bundle.putParcelableArray(key, bundles);
            }
        }
        return bundle;
    }

    @Override
    public boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner,
                                boolean isDeviceOwner) {
        // Managed app restrictions are set only for profile or device owners.
        return isProfileOwner || isDeviceOwner;
    }

    @Override
    public String getKey() {
        return APPLICATION_RESTRICTIONS_KEY;
    }

    @Override
    public void apply(JSONObject restrictions) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // copy, the set returned by the preferences must not be modified
        Set<String> packages = new HashSet<>(
                preferences.getStringSet(APPLICATION_RESTRICTIONS_KEY, new HashSet<>()));
        // Every previously recorded package is reset to an empty Bundle. This way, packages
        // missing from the new config lose their old restrictions.
        for (String packageName: packages) {
            policyManager.setApplicationRestrictions(componentName, packageName, new Bundle());
        }
        packages.clear();
        // The record is removed here. If the config holds no packages, it stays removed after
        // editor.apply.
        editor.putStringSet(APPLICATION_RESTRICTIONS_KEY, null);

        JSONObject applicationRestrictions = restrictions.optJSONObject(APPLICATION_RESTRICTIONS_KEY);
        if (applicationRestrictions != null) {
            for (String packageName: new IteratorIterable<>(applicationRestrictions.keys())) {
                JSONObject config =
                        applicationRestrictions.optJSONObject(packageName);
                // A package whose value is not a JSON object gets an empty Bundle, which clears
                // its restrictions.
                Bundle packageRestrictions = jsonToBundle(config);
                policyManager.setApplicationRestrictions(
                        componentName, packageName, packageRestrictions);
                packages.add(packageName);
                // The set is written again after each package. The last put holds every package
                // named in the config when the editor is applied.
                editor.putStringSet(APPLICATION_RESTRICTIONS_KEY, packages);
            }
        }
        // The broadcast goes only to the com.google.android.gms package and is delivered as a
        // foreground broadcast. It is sent after all restrictions are set.
        Intent intent = new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED");
        intent.setPackage("com.google.android.gms");
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        context.sendBroadcast(intent);
        // The recorded package set is committed last, after every manager call and the broadcast.
        editor.apply();
    }

    @Override
    public void writeTo(Bundle restrictions) {
        Bundle bundle = new Bundle();
        SharedPreferences preferences = getPreferences();
        // Only packages recorded by apply are reported. The set is only read here, so it is not
        // copied.
        Set<String> packages = preferences.getStringSet(APPLICATION_RESTRICTIONS_KEY, new HashSet<>());
        for (String packageName: packages) {
            Bundle packageConfiguration = policyManager.getApplicationRestrictions(
                    componentName, packageName);
            bundle.putBundle(packageName, packageConfiguration);
        }
        restrictions.putBundle(APPLICATION_RESTRICTIONS_KEY, bundle);
    }
}
