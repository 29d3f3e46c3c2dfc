/*
 * Builds a read-only, grouped view of the device policies currently in effect and shows it in an
 * expandable list. When the view is created, buildPolicyList parses the current policy JSON and
 * merges the imposed policies from preferences into it with MiscUtils.mergeJson. It then turns
 * each known key into PolicyItems inside titled PolicySections. Booleans become switches, arrays
 * and nested objects become multi-line text, millisecond durations become localized plural
 * strings, and bit flags or integer codes become named rows. Row titles come from "policy_" string
 * resources, falling back to the raw key.
 */
package app.policy2;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import app.mdm.MdmPreferences;
import app.util.MiscUtils;
import device.IteratorIterable;
import device.Logger;

import in.pribelix.mdm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import items.PolicySection;
import items.PolicyItem;
import items.TextPolicyItem;
import items.BooleanPolicyItem;
import items.MapPolicyItem;

public class PoliciesFragment extends Fragment
{
    /**
     * Resolves a string resource by the name prefix+name at runtime, because the name is only
     * known from policy data. getIdentifier returns 0 when no such resource exists, so the default
     * is kept in that case and also when name is null. requireContext means the fragment must be
     * attached when this is called.
     */
    private String lookupStringResource(String prefix, String name, String defaultString) {
        if (name != null) {
            int messageId = getResources().getIdentifier(
                    prefix + name,
                    "string", requireContext().getPackageName());
            if (messageId > 0) {
                defaultString = getString(messageId);
            }
        }
        return defaultString;
    }

    /**
     * Builds the whole policy list synchronously each time the view is created, so the screen
     * always reflects the JSON as it stands at that moment.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ArrayList<PolicySection> policies = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_expandable_properties, container,false);

        // If buildPolicyList throws, addAll never runs, so a corrupted or incomplete policy JSON
        // leaves the list empty rather than partially filled.
        try {
            policies.addAll(buildPolicyList());
        } catch (JSONException e) {
            Logger.error("Policies JSON is corrupted.");
            e.printStackTrace();
        }
        ExpandableListView lv = view.findViewById(R.id.listView);
        // Lets the list take part in nested scrolling when it sits inside a scrolling parent.
        lv.setNestedScrollingEnabled(true);

        lv.setAdapter(new PolicyListAdapter(getContext(), policies));

        return view;
    }

    /**
     * Always appends one section. From API N the value is read through getPolicy, which throws if
     * the LockScreenMessage key is absent. Below N the row shows the "none" text without reading
     * the key at all.
     */
    private void addLockScreenMessage(JSONObject policies, ArrayList<PolicySection> policyList) throws JSONException {
        PolicySection lockScreenMsgSection = new PolicySection(getString(R.string.lockScreenMessageGroup));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            String policyName = "LockScreenMessage";
            lockScreenMsgSection.add(getPolicy(policies, policyName));
        } else {
            lockScreenMsgSection.add(new TextPolicyItem(getPolicyName("LockScreenMessage"), getString(R.string.none)));
        }
        policyList.add(lockScreenMsgSection);
    }


    /**
     * Sections appear in the order they are added here, and items within a section keep their
     * insertion order. Many keys are read with get, getString, getInt or getJSONObject, which
     * throw JSONException when the key is missing. So the merged JSON must contain every one of
     * them, even if only as null.
     */
    private synchronized ArrayList<PolicySection> buildPolicyList() throws JSONException {
        MdmPreferences defaultPreferences = new MdmPreferences(getContext());
        // The current policy JSON must parse as an object, otherwise the JSONException aborts the
        // whole build.
        JSONObject policies = new JSONObject(MiscUtils.getCurrentPolicyJson(getContext()));
        // Merge applied imposed policies.
        MiscUtils.mergeJson(policies, new JSONObject(defaultPreferences.getImposedPolicies()));

        ArrayList<PolicySection> policyList = new ArrayList<>();

        PolicySection passwordSection = new PolicySection(getString(R.string.password_policy));

        // Pre-Android-12 rows for the device password. Time values are stored in milliseconds and
        // are reformatted from the text of the item that getPolicy builds. PasswordQuality is
        // lowercased to form a resource name under "password_quality_", and a value with no
        // matching resource shows the unspecified text.
        List<PolicyItem> parentPolicies = Arrays.asList(
                getPolicy(policies, "MaximumFailedPasswordsForWipe"),
                new TextPolicyItem(getString(R.string.policy_MaximumTimeToLock), formatMinutes((String)getPolicy(policies, "MaximumTimeToLock").getValue())),
                getPolicy(policies, "PasswordMinimumLength"),
                new TextPolicyItem(getString(R.string.policy_PasswordQuality),
                        lookupStringResource("password_quality_",  policies.getString("PasswordQuality").toLowerCase(), getString(R.string.unspecified))),
                new TextPolicyItem(getString(R.string.policy_PasswordExpirationTimeout), formatDays((String)getPolicy(policies, "PasswordExpirationTimeout").getValue())),
                getPolicy(policies, "PasswordHistoryRestriction")
                );
        // The same six rows for the work profile, read from the keys prefixed with WorkProfile.
        List<PolicyItem> profilePolicies = Arrays.asList(
                getPolicy(policies, "WorkProfileMaximumFailedPasswordsForWipe"),
                new TextPolicyItem(getString(R.string.policy_WorkProfileMaximumTimeToLock), formatMinutes((String)getPolicy(policies, "WorkProfileMaximumTimeToLock").getValue())),
                getPolicy(policies, "WorkProfilePasswordMinimumLength"),
                new TextPolicyItem(getString(R.string.policy_WorkProfilePasswordQuality),
                        lookupStringResource("password_quality_", policies.getString("WorkProfilePasswordQuality").toLowerCase(), getString(R.string.unspecified))),
                new TextPolicyItem(getString(R.string.policy_WorkProfilePasswordExpirationTimeout), formatDays((String)getPolicy(policies, "WorkProfilePasswordExpirationTimeout").getValue())),
                getPolicy(policies, "WorkProfilePasswordHistoryRestriction")
        );

        // Android 12+ shows the required password complexity instead of length and quality
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A missing length counts as 0, and a missing quality as "Unspecified", so the two
            // values only feed the Low mapping below when they are actually set.
            int minimumLength = policies.optInt("PasswordMinimumLength", 0);
            String policyQuality = policies.optString("PasswordQuality", "Unspecified");

            String complexity = lookupStringResource("password_complexity_", policies.getString("RequiredPasswordComplexity").toLowerCase(), getString(R.string.unspecified));
            // Mapping visual "Unspecified" (minimum requirement) to "Low" complexity if moderate or high complexity is not available.
            if (TextUtils.equals(complexity, getString(R.string.password_complexity_unspecified)) && (minimumLength > 0 || !TextUtils.equals(policyQuality.toLowerCase(), "Unspecified".toLowerCase()))) {
                // For example, a minimum length of 6 with an unspecified complexity shows Low. A
                // length of 0 with quality "Unspecified" leaves the label unchanged.
                complexity = getString(R.string.password_complexity_low);
            }
            // Replaces the earlier list, so on Android 12 and above the minimum length and quality
            // rows are dropped and a single complexity row takes their place.
            parentPolicies = Arrays.asList(
                    getPolicy(policies, "MaximumFailedPasswordsForWipe"),
                    new TextPolicyItem(getString(R.string.policy_MaximumTimeToLock), formatMinutes((String) getPolicy(policies, "MaximumTimeToLock").getValue())),
                    new TextPolicyItem(getString(R.string.policy_RequiredPasswordComplexity), complexity),
                    new TextPolicyItem(getString(R.string.policy_PasswordExpirationTimeout), formatDays((String) getPolicy(policies, "PasswordExpirationTimeout").getValue())),
                    getPolicy(policies, "PasswordHistoryRestriction")
            );

            // Work-profile counterpart of the complexity mapping above, with the same defaults and
            // the same Low rule.
            int minimumLengthProfile = policies.optInt("WorkProfilePasswordMinimumLength", 0);
            String policyQualityProfile = policies.optString("WorkProfilePasswordQuality", "Unspecified");

            String complexityProfile = lookupStringResource("password_complexity_", policies.getString("WorkProfileRequiredPasswordComplexity").toLowerCase(), getString(R.string.unspecified));
            // Mapping visual "Unspecified" (minimum requirement) to "Low" complexity if moderate or high complexity is not available.
            if (TextUtils.equals(complexityProfile, getString(R.string.password_complexity_unspecified)) && (minimumLengthProfile > 0 || !TextUtils.equals(policyQualityProfile.toLowerCase(), "Unspecified".toLowerCase()))) {
                complexityProfile = getString(R.string.password_complexity_low);
            }
            profilePolicies = Arrays.asList(
                    getPolicy(policies, "WorkProfileMaximumFailedPasswordsForWipe"),
                    new TextPolicyItem(getString(R.string.policy_WorkProfileMaximumTimeToLock), formatMinutes((String) getPolicy(policies, "WorkProfileMaximumTimeToLock").getValue())),
                    new TextPolicyItem(getString(R.string.policy_WorkProfileRequiredPasswordComplexity), complexityProfile),
                    new TextPolicyItem(getString(R.string.policy_WorkProfilePasswordExpirationTimeout), formatDays((String) getPolicy(policies, "WorkProfilePasswordExpirationTimeout").getValue())),
                    getPolicy(policies, "WorkProfilePasswordHistoryRestriction")
            );
        }

        // Device rows come first and work-profile rows follow them, all in the single password
        // section.
        passwordSection.addAll(parentPolicies);
        passwordSection.addAll(profilePolicies);

        policyList.add(passwordSection);

        PolicySection systemSection = new PolicySection(getString(R.string.system_policies));

        // ScreenOffTimeout is stored in milliseconds, and formatSeconds shows it in whole seconds.
        systemSection.add(
                new TextPolicyItem(getString(R.string.policy_ScreenOffTimeout), formatSeconds((String)getPolicy(policies, "ScreenOffTimeout").getValue()))
        );


        policyList.add(systemSection);

        PolicySection configurationDetailsSection = new PolicySection(getString(R.string.configuration_policy));

        configurationDetailsSection.add(
                getPolicy(policies, "CrossProfileCallerIdDisabled"));

        String globalProxySettings;
        // isNull is true both for a missing key and for JSON null, so either case shows "none".
        if (policies.isNull("GlobalProxy")) {
            globalProxySettings = getString(R.string.none);
        } else {
            JSONObject proxy = policies.getJSONObject("GlobalProxy");
            // Port is read with get so it works whether it is stored as a number or as text, for
            // example Host h and Port 8080 give "h:8080". A non-null GlobalProxy must be an object
            // with a Host key.
            globalProxySettings = proxy.getString("Host") + ":" + proxy.get("Port");
        }

        configurationDetailsSection.add(
                new TextPolicyItem(getPolicyName("GlobalProxy"), globalProxySettings));
        configurationDetailsSection.add(
                getPolicy(policies, "MasterVolumeMuted"));
        String crossProfileIntentFilters = null;
        // Each filter becomes three "label: value" lines followed by a blank line. Every filter
        // object must have action, mimetype and flags keys, or getString throws.
        if (policies.has("CrossProfileIntentFilters") && !policies.isNull("CrossProfileIntentFilters")) {
            JSONArray intentFilters = policies.getJSONArray("CrossProfileIntentFilters");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < intentFilters.length(); i++) {
                JSONObject jObj = intentFilters.getJSONObject(i);
                sb.append(getString(R.string.action)).append(": ")
                .append(jObj.getString("action")).append("\n")
                .append(getString(R.string.mimetype)).append(": ")
                .append(jObj.getString("mimetype")).append("\n")
                .append(getString(R.string.flags)).append(": ")
                .append(jObj.getString("flags")).append("\n");
                sb.append("\n");
            }
            crossProfileIntentFilters = sb.toString();
        }
        // An empty array produces an empty string, which is shown as "none" just like a missing
        // key.
        if (crossProfileIntentFilters == null || crossProfileIntentFilters.isEmpty()) {
            crossProfileIntentFilters = getString(R.string.none);
        }
        configurationDetailsSection.add(
                new TextPolicyItem(getPolicyName("CrossProfileIntentFilters"), crossProfileIntentFilters));

        String persistPreferredActivity = null;
        // Same layout as the intent filters, but with four fields per entry: action, mimetype,
        // application and activity.
        if (policies.has("PersistentPreferredActivity") && !policies.isNull("PersistentPreferredActivity")) {
            JSONArray intentFilters = policies.getJSONArray("PersistentPreferredActivity");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < intentFilters.length(); i++) {
                JSONObject jObj = intentFilters.getJSONObject(i);
                sb.append(getString(R.string.action)).append(": ")
                        .append(jObj.getString("action")).append("\n")
                        .append(getString(R.string.mimetype)).append(": ")
                        .append(jObj.getString("mimetype")).append("\n")
                        .append(getString(R.string.application)).append(": ")
                        .append(jObj.getString("application")).append("\n")
                        .append(getString(R.string.activity)).append(": ")
                        .append(jObj.getString("activity")).append("\n");
                sb.append("\n");
            }
            persistPreferredActivity = sb.toString();
        }
        // An absent, null or empty array all fall back to the "none" text.
        if (persistPreferredActivity == null || persistPreferredActivity.isEmpty()) {
            persistPreferredActivity = getString(R.string.none);
        }
        configurationDetailsSection.add(
                new TextPolicyItem(getPolicyName("PersistentPreferredActivity"), persistPreferredActivity));

        policyList.add(configurationDetailsSection);

        PolicySection restrictionsSection = new PolicySection(getString(R.string.restrictions_policy));

        restrictionsSection.addAll(Arrays.asList(
                getPolicy(policies, "DisableCamera"),
                getPolicy(policies, "AutoTime"),
                getPolicy(policies, "DisableScreenCapture")));

        // These are UserManager restriction key strings. Their order here is the row order in the
        // map, because a LinkedHashMap keeps insertion order.
        ArrayList<String> restrictions = new ArrayList<>();

        restrictions.add("no_control_apps");
        restrictions.add("no_cross_profile_copy_paste");
        restrictions.add("no_create_windows");
        restrictions.add("no_install_apps");
        restrictions.add("no_install_unknown_sources");
        restrictions.add("no_modify_accounts");
        restrictions.add("no_share_location");
        restrictions.add("no_uninstall_apps");
        restrictions.add("ensure_verify_apps");
        restrictions.add("no_add_user");
        restrictions.add("no_adjust_volume");
        restrictions.add("no_config_bluetooth");
        restrictions.add("no_config_cell_broadcasts");
        restrictions.add("no_config_credentials");
        restrictions.add("no_config_mobile_networks");
        restrictions.add("no_config_tethering");
        restrictions.add("no_config_vpn");
        restrictions.add("no_config_wifi");

        restrictions.add("no_debugging_features");

        restrictions.add("no_factory_reset");
        restrictions.add("no_safe_boot");
        restrictions.add("no_physical_media");
        restrictions.add("no_outgoing_calls");
        restrictions.add("no_remove_user");
        restrictions.add("no_sms");
        restrictions.add("no_unmute_microphone");
        restrictions.add("no_usb_file_transfer");
        restrictions.add("no_outgoing_beam");

        String prefix = "user_restriction_";
        // UserRestrictions must be present and must be an object, otherwise the build throws.
        JSONObject userRestrictions = policies.getJSONObject("UserRestrictions");
        Map<String, Boolean> restrictionMap = new LinkedHashMap<>();

        for (String restriction: restrictions
        ) {
            // An absent key defaults to on for no_debugging_features and
            // no_install_unknown_sources, and to off for every other key. For example, an empty
            // UserRestrictions object shows exactly those two rows as on.
            boolean state = userRestrictions.optBoolean(restriction,
                        restriction.equals("no_debugging_features") || restriction.equals("no_install_unknown_sources") );
            // The title comes from "policy_user_restriction_<key>". If no resource exists, the raw
            // "user_restriction_<key>" string is shown.
            restrictionMap.put(getPolicyName(prefix + restriction), state);
        }

        restrictionsSection.add(new MapPolicyItem(getPolicyName("UserRestrictions"), restrictionMap));


        // A null allowlist is shown as "no restrictions" rather than "none", since null here means
        // nothing is limited.
        restrictionsSection.addAll(Arrays.asList(
                createPolicy(policies, "AllowedAccessibilityServices", getString(R.string.no_restrictions)),
                createPolicy(policies, "AllowedInputMethods", getString(R.string.no_restrictions)),
                getPolicy(policies, "DisabledAccountManagement")));

        // optBoolean yields false when the key is absent, so this key, unlike most, may be
        // missing.
        restrictionsSection.add(new BooleanPolicyItem(getPolicyName("DisableNonEMMGooglePlayAccounts"),
                policies.optBoolean("DisableNonEMMGooglePlayAccounts")));

        // KeyguardDisabledFeatures is a bitmask that must be present. Only four of its bits are
        // shown as switches: for example, 17 sets widgets (1) and trust agents (16), and any other
        // bits are ignored.
        int keyguardDisabledFeatures = policies.getInt("KeyguardDisabledFeatures");

        Map<String, Boolean> keyguardSwitches = new LinkedHashMap<>();
        keyguardSwitches.put(getString(R.string.policy_KeyguardDisabledFeatures_widget), isFlagSet(keyguardDisabledFeatures, DevicePolicyManager.KEYGUARD_DISABLE_WIDGETS_ALL));
        keyguardSwitches.put(getString(R.string.policy_KeyguardDisabledFeatures_notifications), isFlagSet(keyguardDisabledFeatures, DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS));
        keyguardSwitches.put(getString(R.string.policy_KeyguardDisabledFeatures_trust_agent_state), isFlagSet(keyguardDisabledFeatures, DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS));
        keyguardSwitches.put(getString(R.string.policy_KeyguardDisabledFeatures_redacted_notifications), isFlagSet(keyguardDisabledFeatures, DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS));

        restrictionsSection.add(new MapPolicyItem(getPolicyName("KeyguardDisabledFeatures"), keyguardSwitches));

        policyList.add(restrictionsSection);

        PolicySection globalSection = new PolicySection(getString(R.string.global_settings));

        // Each setting is shown as three states: unspecified when absent or null, otherwise active
        // or inactive. getBoolean throws for a value that is neither a boolean nor the text "true"
        // or "false".
        String[] settings = new String[] {"AdbEnabled", "BluetoothEnabled", "DataRoamingEnabled", "DevelopmentSettingsEnabled", "USBMassStorageEnabled", "WiFiEnabled"};
        for (String setting: settings
        ) {
            int stringResource = R.string.unspecified;
            if (!policies.isNull(setting)) {
                stringResource = policies.getBoolean(setting) ? R.string.active:R.string.inactive;
            }
            globalSection.add(new TextPolicyItem(getPolicyName(setting), getString(stringResource)));
        }

        // The integer picks the resource "policy_WiFiSleepPolicy_<n>". For example, 2 looks up
        // policy_WiFiSleepPolicy_2, and with no such resource the text "WiFiSleepPolicy_2" is
        // shown.
        String sleepPolicy = policies.isNull("WiFiSleepPolicy") ? getString(R.string.unspecified) : getPolicyName("WiFiSleepPolicy_" + policies.getInt("WiFiSleepPolicy"));
        globalSection.add(new TextPolicyItem(getPolicyName("WiFiSleepPolicy"), sleepPolicy));

        policyList.add(globalSection);

        PolicySection securePolicy = new PolicySection(getString(R.string.secure_settings));
        securePolicy.addAll(Arrays.asList(
                getPolicy(policies, "DefaultInputMethod"),
                createPolicy(policies, "InstallNonMarketApps", getString(R.string.use_defaults))
        ));
        // Same lookup scheme as the sleep policy, with a null or absent value shown as "use
        // defaults".
        String locationMode = policies.isNull("LocationMode") ? getString(R.string.use_defaults) : getPolicyName("LocationMode_" + policies.getInt("LocationMode"));
        securePolicy.add(new TextPolicyItem(getPolicyName("LocationMode"), locationMode));

        policyList.add(securePolicy);

        PolicySection applicationsSection = new PolicySection(getString(R.string.application_configurations));
        applicationsSection.add(
                getPolicy(policies, "HiddenApplications"));
        // Only the package keys of ApplicationRestrictions are listed, one per line. Their
        // restriction values are not shown.
        String apprestrictions = policies.isNull("ApplicationRestrictions") ? getString(R.string.none) :
                TextUtils.join("\n", new IteratorIterable<String>(policies.getJSONObject("ApplicationRestrictions").keys()));
        applicationsSection.add(
                new TextPolicyItem(getPolicyName("ApplicationRestrictions"), apprestrictions));
        applicationsSection.addAll(Arrays.asList(
                getPolicy(policies, "CrossProfileWidgetProviders"),
                getPolicy(policies, "SystemApplications"),
                getPolicy(policies, "UninstallBlockedApplications"),
                getPolicy(policies, "PermittedLockTaskModeApplications")
        ));

        policyList.add(applicationsSection);

        PolicySection permissionsSection = new PolicySection(getString(R.string.permission_policy));

        // A missing value counts as 0, which matches neither auto-grant nor auto-deny, so it is
        // shown with the default label.
        int permissionPolicy = policies.optInt("PermissionPolicy", 0);

        String permissionName;
        switch (permissionPolicy) {
            case DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT:
                permissionName = getString(R.string.policy_PermissionPolicy_Grant);
                break;
            case DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY:
                permissionName = getString(R.string.policy_PermissionPolicy_Deny);
                break;
            default:
                permissionName = getString(R.string.policy_PermissionPolicy_Default);
                break;
        }

        permissionsSection.add(new TextPolicyItem(getPolicyName("PermissionPolicy"), permissionName));
        StringBuilder sb = new StringBuilder();
        // optJSONObject returns null for a missing or non-object value, and that case is shown as
        // "none", the same as an empty object.
        JSONObject permissionStates = policies.optJSONObject("PermissionGrantStates");
        if (permissionStates != null && permissionStates.length() > 0) {
            for (String packageName :
                    new IteratorIterable<String>(permissionStates.keys())) {
                sb.append(packageName).append('\n');
                JSONObject packageState = permissionStates.optJSONObject(packageName);
                for (String permission :
                        new IteratorIterable<String>(packageState.keys())) {
                    // permissionPolicy is reused here to hold each permission's grant state. For
                    // example, {"p":{"q":1}} renders as "p" followed by a tab-indented "q: " and
                    // the grant label, matching PERMISSION_GRANT_STATE_GRANTED.
                    permissionPolicy = packageState.optInt(permission);
                    switch (permissionPolicy) {
                        case DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED:
                            permissionName = getString(R.string.policy_PermissionPolicy_Grant);
                            break;
                        case DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED:
                            permissionName = getString(R.string.policy_PermissionPolicy_Deny);
                            break;
                        default:
                            permissionName = getString(R.string.policy_PermissionPolicy_Default);
                            break;
                    }
                    sb.append('\t').append(permission).append(": ").append(permissionName).append('\n');
                }
            }
        } else {
            sb.append(getString(R.string.none));
        }
        permissionsSection.add(new TextPolicyItem(getPolicyName("PermissionGrantStates"), sb.toString()));

        policyList.add(permissionsSection);

        PolicySection systemUpdateSection = new PolicySection(getString(R.string.systemUpdate_policy));

        // -1 marks an absent key. The default branch falls through into the -1 case, so an unknown
        // type is also shown as "none".
        int systemUpdatePolicy = policies.optInt("SystemUpdatePolicy", -1);
        String systemUpdatePolicyDesc = "";
        switch(systemUpdatePolicy) {
            case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                systemUpdatePolicyDesc = getString(R.string.policy_SystemUpdatePolicy_InstallAutomatic);
                break;
            case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                systemUpdatePolicyDesc = getString(R.string.policy_SystemUpdatePolicy_InstallWindowed);
                break;
            case SystemUpdatePolicy.TYPE_POSTPONE:
                systemUpdatePolicyDesc = getString(R.string.policy_SystemUpdatePolicy_Postpone);
                break;
            default:
            case -1:
                systemUpdatePolicyDesc = getString(R.string.none);
                break;
        }
        systemUpdateSection.add(new TextPolicyItem(getPolicyName("SystemUpdatePolicy"), systemUpdatePolicyDesc));

        policyList.add(systemUpdateSection);
        // Add the lock screen message item at the end
        addLockScreenMessage(policies, policyList);


        return policyList;
    }

    /**
     * Shorthand for createPolicy that shows a null value as "none".
     */
    private PolicyItem getPolicy(JSONObject json, String name) throws JSONException {
        return createPolicy(json, name, getString(R.string.none));
    }

    /**
     * Picks the item type from the JSON value's runtime type: switches for booleans, multi-line
     * text for arrays and objects, and plain text otherwise. json.get throws when the key is
     * absent, so callers may only pass keys that exist, even if their value is null.
     */
    private PolicyItem createPolicy(JSONObject json, String name, String noneValue) throws JSONException {
        PolicyItem policyItem = null;
        String title = getPolicyName(name);
        Object item = json.get(name);
        // The null check must come before the instanceof tests, because JSON null is a non-null
        // sentinel object and would otherwise reach the plain-text branch.
        if (json.isNull(name)) {
            policyItem = new TextPolicyItem(title, noneValue);
        }
        else if (item instanceof Boolean) {
            policyItem = new BooleanPolicyItem(title, (Boolean)item);
        } else if (item instanceof JSONArray) {
            // Each element is rendered by toString on its own line, with a trailing newline. An
            // empty array is shown as "none".
            JSONArray realarray = (JSONArray)item;
            StringBuilder sb = new StringBuilder();
            if (realarray.length() > 0) {
                for (int i = 0; i < realarray.length(); i++) {
                    sb.append(realarray.get(i).toString()).append('\n');
                }
            } else {
                sb.append(getString(R.string.none));
            }

            policyItem = new TextPolicyItem(title, sb.toString());
        } else if (item instanceof JSONObject) {
            // Expects an object of objects. For example, {"a":{"x":1}} becomes "a:" on one line
            // and then a tab-indented "x: 1". A nested value that is not an object makes
            // getJSONObject throw.
            JSONObject subjson = (JSONObject)item;
            StringBuilder sb = new StringBuilder();
            if (subjson.length() > 0) {
                boolean first = true;
                for (String key:
                     new IteratorIterable<String>(subjson.keys())) {
                    // A blank line separates each block from the one before it.
                    if (first) {
                        first = false;
                    } else {
                        sb.append('\n');
                    }
                    sb.append(key).append(":\n");
                    JSONObject entry = subjson.getJSONObject(key);
                    for (String entryKey:
                            new IteratorIterable<String>(entry.keys())) {
                        sb.append("\t").append(entryKey).append(": ").append(entry.get(entryKey).toString()).append("\n");
                    }
                }
            } else {
                sb.append(getString(R.string.none));
            }

            policyItem = new TextPolicyItem(title, sb.toString());
        } else {
            // Numbers and strings are shown as their text form. A string holding the literal word
            // "null" is also replaced by noneValue.
            String value = item.toString();
            if (item.toString().equals("null")) {
                value = noneValue;
            }

            policyItem = new TextPolicyItem(title, value);
        }

        return policyItem;
    }

    /**
     * For example, "MaximumTimeToLock" resolves to R.string.policy_MaximumTimeToLock. A key with
     * no matching resource is shown as the key itself.
     */
    private String getPolicyName(String shortname) {
        return lookupStringResource("policy_", shortname, shortname);
    }

    /**
     * True if any bit of the mask is set in flags.
     */
    private boolean isFlagSet(int flags, int bit) {
        return (flags & bit) != 0;
    }

    /**
     * Integer division truncates: 864000000 ms gives 10 days, and 86399999 ms gives 0 days. Unlike
     * the other formatters, 0 is not turned into "none". Non-numeric text, such as the "none"
     * label, is returned unchanged.
     */
    private String formatDays(String time) {
        try {
            Long days = Long.parseLong(time) / 1000 / 60 / 60 / 24;
            return getResources().getQuantityString(R.plurals.time_day, days.intValue(), days);
        } catch (NumberFormatException e) {
            return time;
        }
    }

    private String formatMinutes(String time) {
        try {
            // Truncates to whole minutes, so 300000 ms shows 5 minutes, while anything under 60000
            // ms becomes 0 and is shown as "none".
            Long minutes = Long.parseLong(time) / 1000 / 60;

            // if minutes set to 0, show "not specified"
            if (minutes == 0) return getResources().getString(R.string.none);

            return getResources().getQuantityString(R.plurals.time_minute, minutes.intValue(), minutes);
        } catch (NumberFormatException e) {
            return time;
        }
    }

    private String formatSeconds(String time) {
        try {
            // Truncates to whole seconds, so 30000 ms shows 30 seconds, while anything under 1000
            // ms is shown as "none". Non-numeric input is returned as it is.
            Long seconds = Long.parseLong(time) / 1000;

            // if seconds set to 0, show "not specified"
            if (seconds == 0) return getResources().getString(R.string.none);
            return getResources().getQuantityString(R.plurals.time_second, seconds.intValue(), seconds);
        } catch (NumberFormatException e) {
            return time;
        }
    }

}
