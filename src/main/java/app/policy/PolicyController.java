/*
 * Reads and writes the device-management policy of this app through DevicePolicyManager, and
 * carries out single device commands: lock, reboot, password reset, wipe, lock task mode and admin
 * deactivation. getPolicy builds a Bundle report that mixes live values from DevicePolicyManager
 * and Settings with values that applyPolicy saved earlier in the default SharedPreferences, since
 * several settings are never read back from the platform. applyPolicy takes a whole JSON policy,
 * first undoes what earlier runs set (user restrictions, hidden apps, uninstall blocks, preferred
 * activities, widget providers), then applies the new values and records them. Both methods end by
 * handing the document to the same set of PolicyHandler objects. Which blocks run depends on
 * whether the app is a plain active admin, a profile owner or a device owner. deactivateAdmin
 * applies an empty policy to undo settings before it clears local data.
 */
package app.policy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.policy.rules.ApplicationRestrictionsPolicy;
import app.policy.rules.DisableNonEmmGooglePlayAccountsPolicy;
import app.policy.rules.LockScreenMessagePolicy;
import app.policy.rules.LockTaskApplicationPolicy;
import app.policy.rules.MaximumFailedPasswordsForWipePolicy;
import app.policy.rules.MaximumTimeToLockPolicy;
import app.policy.rules.PasswordExpirationTimeoutPolicy;
import app.policy.rules.PasswordHistoryRestrictionPolicy;
import app.policy.rules.PasswordMinimumLengthPolicy;
import app.policy.rules.PasswordQualityPolicy;
import app.policy.rules.PolicyHandler;
import app.policy.rules.RequiredPasswordComplexityPolicy;
import app.policy.rules.WorkProfileMaxFailedPasswordsWipeRestriction;
import app.policy.rules.WorkProfileMaxTimeToLockRestriction;
import app.policy.rules.WorkProfilePasswordExpirationRestriction;
import app.policy.rules.WorkProfilePasswordHistoryRestriction;
import app.policy.rules.WorkProfilePasswordMinLengthRestriction;
import app.policy.rules.WorkProfilePasswordQualityRestriction;
import app.policy.rules.WorkProfileRequiredComplexityRestriction;

import app.util.DevicePolicyUtils;
import app.util.MiscUtils;
import app.privatia.XaasDatabase;
import app.cosu.CatalogDbHelper;
import app.cosu.SilentInstaller;
import app.mdm.MdmPreferences;
import wifi.WifiNetworkManager;
import mdm.client.Command;
import mdm.client.CommandResult;
import device.IteratorIterable;
import device.Logger;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.services.DeviceAdminForegroundService;
import in.pribelix.mdm.services.DeviceAdminService;
import in.pribelix.mdm.ui.locktask.LockTaskActivity;
import in.pribelix.mdm.ui.locktask.LockTaskOutgoingCallsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PolicyController {
    /**
     * Restriction keys this controller manages. applyPolicy clears each of them before it re-adds
     * the ones set to true, and getPolicy fills any of them missing from the platform bundle with
     * false. The list is filled once, in the static block, and is then only read.
     */
    private static final ArrayList<String> USER_RESTRICTIONS = new ArrayList<>();
    private final Context context;
    /**
     * Admin receiver component passed to every DevicePolicyManager call; both it and the manager
     * come from MDMDeviceAdminReceiver in the constructor.
     */
    private final ComponentName adminComponent;
    private final DevicePolicyManager devicePolicyManager;

    static {
        String[] restrictions=new String[]{ "no_add_user"  ,  "no_adjust_volume"  ,  "no_control_apps"  ,  "no_config_bluetooth"  ,  "no_config_cell_broadcasts"  ,  "no_config_credentials"  ,  "no_config_mobile_networks"  ,  "no_config_tethering"  ,  "no_config_vpn"  ,  "no_config_wifi"  ,  "no_create_windows"  ,  "no_cross_profile_copy_paste"  ,  "no_debugging_features"  ,  "no_factory_reset"  ,  "no_install_apps"  ,  "no_install_unknown_sources"  ,  "no_modify_accounts"  ,  "no_physical_media"  ,  "no_outgoing_calls"  ,  "no_remove_user"  ,  "no_share_location"  ,  "no_sms"  ,  "no_uninstall_apps"  ,  "no_unmute_microphone"  ,  "no_usb_file_transfer"  ,  "ensure_verify_apps" };
        Collections.addAll(USER_RESTRICTIONS,restrictions);
        // The managed set depends on the OS level: the beam restriction is added only from API 22
        // and safe boot only from API 23, so devices below those levels neither clear, set nor
        // report them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { USER_RESTRICTIONS.add("no_outgoing_beam"); }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { USER_RESTRICTIONS.add("no_safe_boot"); }
    }

    /**
     * Opens the system screen where the user can let this app modify system settings, pointed at
     * this package through a "package:" URI. Below API 23 it does nothing, because that permission
     * needs no grant there. applyPolicy calls it when it cannot write the screen timeout; the
     * timeout is not written in that run and takes a later applyPolicy after the user grants
     * access.
     */
    private void openWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return;}
        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        String packageUri = new StringBuilder("package:").append(context.getPackageName()).toString();
        Uri uri = Uri.parse(packageUri);
        intent.setData(uri) ;
        // NEW_TASK is needed because the context need not be an Activity; CLEAR_TASK clears any
        // task the settings screen already had.
        intent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
        context.startActivity(intent);
    }

    /** Lock the device.
     * @return Result of lock operation */
    public final CommandResult lockDevice() {
        CommandResult commandResult = new CommandResult() ;
        // lockNow is called only when the admin is active; otherwise the result carries an error,
        // so an error-free result means the lock was requested.
        boolean adminActive = DevicePolicyUtils.hasActiveAdmin(context);
        if (adminActive) { devicePolicyManager.lockNow(); }
        if (!adminActive) {  commandResult.addError("Could not lock the device"); }

        return commandResult;
    }

    /** Collect the current policy imposed on this device.
     * @return Bundle containing the current policy on this device */
    public final Bundle getPolicy() {
        ContentResolver contentResolver = context.getContentResolver();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle policy = new Bundle();
        boolean flag = DevicePolicyUtils.hasActiveAdmin(context);
        // AdminActive is true for a plain active admin and also for a device or profile owner.
        // When it is false the method returns at once with only AdminActive and WorkProfileEnabled
        // set.
        policy.putBoolean("AdminActive",(flag||DevicePolicyUtils.hasDeviceOrProfileOwnerAdmin(context)));
        policy.putBoolean("WorkProfileEnabled",DevicePolicyUtils.isProfileOwner(context));

        if (!(policy.getBoolean("AdminActive"))) { return policy; }
        policy.putBoolean("ActivePasswordSufficient",(ComplianceNotifier.isCompliant(context)));
        // applyPolicy sets DefaultScreenOffTimeout to true when the policy had no positive
        // timeout. Then 0 is reported, meaning no imposed value, rather than the current system
        // value; for example a policy without ScreenOffTimeout gives 0 here even if the system
        // setting holds 60000.
        flag=preferences.getBoolean("DefaultScreenOffTimeout",false);
        Logger.verbose("DefaultScreenOffTimeout = "+flag);

        if (!(flag)) {
            int screenOffTimeout = Settings.System.getInt(context.getContentResolver(),"screen_off_timeout",0);
            policy.putInt("ScreenOffTimeout",screenOffTimeout);
        } else {
            policy.putInt("ScreenOffTimeout",0);
        }

        // Each active admin becomes a small Bundle with its class and package name; a null admin
        // list gives an empty list, not a missing key.
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        ArrayList adminList = new ArrayList();
        if (activeAdmins != null) {
            Bundle adminBundle;
            Iterator<ComponentName> adminIterator = activeAdmins.iterator();
            while (adminIterator.hasNext()) {
                ComponentName admin=adminIterator.next();
                adminBundle = new Bundle();
                adminBundle.putString("ClassName",admin.getClassName());
                adminBundle.putString("PackageName",admin.getPackageName());
                adminList.add(adminBundle);
            }
        }
        policy.putParcelableArrayList("ActiveAdmins",adminList);
        policy.putBoolean("RequireStorageEncryption",devicePolicyManager.getStorageEncryption(adminComponent));
        flag = devicePolicyManager.getStorageEncryption(adminComponent);
        policy.putBoolean("StorageEncryption",flag);
        policy.putInt("StorageEncryptionStatus",devicePolicyManager.getStorageEncryptionStatus());
        policy.putBoolean("GrantedPolicy.USES_ENCRYPTED_STORAGE",devicePolicyManager.hasGrantedPolicy(adminComponent,DeviceAdminInfo.USES_ENCRYPTED_STORAGE));
        policy.putBoolean("GrantedPolicy.USES_POLICY_EXPIRE_PASSWORD",devicePolicyManager.hasGrantedPolicy(adminComponent,DeviceAdminInfo.USES_POLICY_EXPIRE_PASSWORD));
        policy.putBoolean("GrantedPolicy.USES_POLICY_FORCE_LOCK",devicePolicyManager.hasGrantedPolicy(adminComponent,DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
        policy.putBoolean("GrantedPolicy.USES_POLICY_LIMIT_PASSWORD",devicePolicyManager.hasGrantedPolicy(adminComponent,DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD));
        policy.putBoolean("GrantedPolicy.USES_POLICY_RESET_PASSWORD",devicePolicyManager.hasGrantedPolicy(adminComponent,DeviceAdminInfo.USES_POLICY_RESET_PASSWORD));
        policy.putBoolean("GrantedPolicy.USES_POLICY_WATCH_LOGIN",devicePolicyManager.hasGrantedPolicy(adminComponent,DeviceAdminInfo.USES_POLICY_WATCH_LOGIN));
        policy.putBoolean("GrantedPolicy.USES_POLICY_WIPE_DATA",devicePolicyManager.hasGrantedPolicy(adminComponent,DeviceAdminInfo.USES_POLICY_WIPE_DATA));
        policy.putBoolean("DisableCamera",devicePolicyManager.getCameraDisabled(adminComponent));
        policy.putBoolean("AutoTime",devicePolicyManager.getAutoTimeRequired());
        // The proxy comes from the preference applyPolicy writes as "host:port", or null when no
        // proxy was set.
        policy.putString("GlobalProxy",preferences.getString("GlobalProxy",null));
        policy.putInt("KeyguardDisabledFeatures",devicePolicyManager.getKeyguardDisabledFeatures(adminComponent));
        String locationMode = preferences.getString("LocationMode",null);
        // no location mode stored
        if (locationMode == null){
            policy.putString("LocationMode",null);
        }else{
            // applyPolicy stores the location mode as a string, so it is turned back into an int
            // here: a stored "3" is reported as the int 3.
            policy.putInt("LocationMode",Integer.parseInt(locationMode));
        }


        // This whole block runs only for a device or profile owner. Below API 24 the restrictions
        // are read from UserManager, from API 24 through DevicePolicyManager for this admin. Each
        // managed key the bundle lacks is then added as false, so the reported bundle holds every
        // key in USER_RESTRICTIONS.
        if (DevicePolicyUtils.hasDeviceOrProfileOwnerAdmin(context)) {
            Bundle userRestrictions;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                userRestrictions = ((UserManager)context.getSystemService("user")).getUserRestrictions();
            } else {
                userRestrictions = devicePolicyManager.getUserRestrictions(adminComponent);
            }
            Iterator<String> restrictionIterator = USER_RESTRICTIONS.iterator();
            while (restrictionIterator.hasNext()) {
                String restriction = restrictionIterator.next();
                if (!(userRestrictions.containsKey(restriction))) {
                    userRestrictions.putBoolean(restriction,false);
                }
            }
            policy.putBundle("UserRestrictions", userRestrictions);
            policy.putString("DefaultInputMethod", Settings.Secure.getString(contentResolver, "default_input_method"));
            String setting = Settings.Global.getString(contentResolver, "adb_enabled");
            // Global settings are read as strings and only the exact value "1" counts as enabled,
            // so a missing setting (null) is reported as false.
            flag = "1".equals(setting);
            policy.putBoolean("AdbEnabled",flag);
            setting = Settings.Global.getString(contentResolver,"data_roaming");
            flag ="1".equals(setting);
            policy.putBoolean("DataRoamingEnabled",flag);
            setting = Settings.Global.getString(contentResolver, "development_settings_enabled");
            flag ="1".equals(setting);
            policy.putBoolean("DevelopmentSettingsEnabled",flag);
            setting = Settings.Global.getString(contentResolver, "wifi_on");
            flag = "1".equals(setting);
            policy.putBoolean("WiFiEnabled",flag);
            setting = Settings.Global.getString(contentResolver, "bluetooth_on");
            flag = "1".equals(setting);
            policy.putBoolean("BluetoothEnabled",flag);
            setting = Settings.Global.getString(contentResolver, "wifi_sleep_policy");
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a
            // missing or unreadable sleep policy is reported as null instead of aborting the
            // report.
            try {
                policy.putInt("WiFiSleepPolicy",Integer.parseInt(setting));
            } catch (NumberFormatException numberFormatException) {
                policy.putString("WiFiSleepPolicy",null);
            }
            flag = devicePolicyManager.getScreenCaptureDisabled(adminComponent);
            policy.putBoolean("DisableScreenCapture",flag);
            List<String> permitted = devicePolicyManager.getPermittedAccessibilityServices(adminComponent);
            // A null list from DevicePolicyManager is kept as null and not turned into an empty
            // list, so the two stay distinct in the report.
            policy.putStringArrayList("AllowedAccessibilityServices", (permitted != null) ? new ArrayList(permitted) : null);
            permitted =devicePolicyManager.getPermittedInputMethods(adminComponent);
            policy.putStringArrayList("AllowedInputMethods", (permitted != null) ? new ArrayList(permitted) : null);
            String[] disabledAccountTypes = devicePolicyManager.getAccountTypesWithManagementDisabled();
            // Both a null array and an empty array are reported as null.
            policy.putStringArrayList("DisabledAccountManagement", (disabledAccountTypes != null) ? (disabledAccountTypes.length > 0) ? new ArrayList(Arrays.asList(disabledAccountTypes)) : null : null);
            flag = preferences.getBoolean("MasterVolumeMuted",false);
            policy.putBoolean("MasterVolumeMuted",flag);
            Set<String> preferredActivities = preferences.getStringSet("PersistentPreferredActivity",null);
            policy.putStringArrayList("PersistentPreferredActivity", (preferredActivities != null) ? new ArrayList(preferredActivities) : null);
            // HiddenApplications defaults to an empty set, so unlike the keys around it this one
            // is always a list, possibly empty, and never null.
            Set<String> hiddenApps = preferences.getStringSet("HiddenApplications", new HashSet());
            policy.putStringArrayList("HiddenApplications",new ArrayList(hiddenApps));
            Set<String> systemApps = preferences.getStringSet("SystemApplications",null);
            // Null and empty system application sets are both reported as null.
            policy.putStringArrayList("SystemApplications",(systemApps != null) ? (!(systemApps.isEmpty())) ? new ArrayList(systemApps) : null : null);
            // The set is first probed with a null default to tell "never stored" from "stored",
            // and only then read again to copy it.
            boolean hasUninstallBlocked= preferences.getStringSet("UninstallBlockedApplications", null) != null;
            policy.putStringArrayList("UninstallBlockedApplications", (hasUninstallBlocked) ? new ArrayList(preferences.getStringSet("UninstallBlockedApplications", new HashSet())) : null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                policy.putInt("PermissionPolicy", devicePolicyManager.getPermissionPolicy(adminComponent));
            }
        }

        boolean deviceOwner=DevicePolicyUtils.isDeviceOwner(context);

        // Lock task packages are reported only for a device owner. From API 26 they are read from
        // DevicePolicyManager, which holds the full list applyPolicy passed, including this app's
        // own package. Below API 26 they come from the preference, which holds only the list from
        // the server and is null when that list was empty.
        if (deviceOwner) {

            ArrayList lockTaskApps;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String[] lockTaskPackages = devicePolicyManager.getLockTaskPackages(adminComponent);
                lockTaskApps = new ArrayList(Arrays.asList(lockTaskPackages));
            } else {
                Set<String> storedApps = preferences.getStringSet("PermittedLockTaskModeApplications", null);
                if (storedApps != null && (!(storedApps.isEmpty()))) {
                    lockTaskApps = new ArrayList(storedApps);
                } else {
                    lockTaskApps = null;
                }
            }

            // Removal is keyed on the dialer package: the telecom package is removed only when the
            // dialer is present in the list.
            if (lockTaskApps != null && lockTaskApps.contains("in.pribelix.mdm.dialer")) {
                // the dialer packages are added on apply, so they are not reported back
                lockTaskApps.remove("in.pribelix.mdm.dialer");
                lockTaskApps.remove("com.android.server.telecom");
            }
            policy.putStringArrayList("PermittedLockTaskModeApplications", lockTaskApps);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only the policy type is reported, plus the window start and end for the windowed
                // type; when no update policy is set, none of these keys appear.
                SystemUpdatePolicy updatePolicy= devicePolicyManager.getSystemUpdatePolicy();
                if (updatePolicy != null) {
                    policy.putInt("SystemUpdatePolicy",updatePolicy.getPolicyType());

                    if (updatePolicy.getPolicyType()==SystemUpdatePolicy.TYPE_INSTALL_WINDOWED) {
                        policy.putInt("SystemUpdatePolicyWindowStart",updatePolicy.getInstallWindowStart());
                        policy.putInt("SystemUpdatePolicyWindowEnd",updatePolicy.getInstallWindowEnd());
                    }
                }
            }
        }

        // Cross-profile values exist only for a profile owner.
        if (DevicePolicyUtils.isProfileOwner(context)) {
            policy.putBoolean("CrossProfileCallerIdDisabled",(DevicePolicyUtils.isProfileOwner(context)&&devicePolicyManager.getCrossProfileCallerIdDisabled(adminComponent)));

            Set<String> crossProfileFilters = preferences.getStringSet("CrossProfileIntentFilters",null);
            // Intent filters come from the "action;;mimetype;;flags" strings applyPolicy stored,
            // not from the platform.
            policy.putStringArrayList("CrossProfileIntentFilters",(crossProfileFilters != null) ? new ArrayList(crossProfileFilters) : null);
            // Widget providers are read live from DevicePolicyManager; an empty list is reported
            // as null.
            ArrayList widgetProviders = new ArrayList(devicePolicyManager.getCrossProfileWidgetProviders(adminComponent));
            policy.putStringArrayList("CrossProfileWidgetProviders"
                    ,(widgetProviders.isEmpty()) ? null : widgetProviders);
        }
        // The kiosk PIN and application set are reported in every admin state past the early
        // return; applyPolicy saves them through MiscUtils.saveKioskSettings.
        policy.putString("KioskPIN", MiscUtils.getKioskPin(context));
        Set<String> kioskApps = MiscUtils.getKioskApplications(context);
        policy.putStringArrayList("KioskApplications",(kioskApps != null) ? new ArrayList(kioskApps) : null);
            // Each handler owns a group of keys and writes them itself. Keep this list in step
            // with the one in applyPolicy so every key a handler applies is also reported; only
            // the order of the two password quality and minimum length pairs differs.
            PolicyHandler[] policies = {
                    new MaximumFailedPasswordsForWipePolicy(context, adminComponent, devicePolicyManager),
                    new MaximumTimeToLockPolicy(context, adminComponent, devicePolicyManager),
                    new PasswordExpirationTimeoutPolicy(context, adminComponent, devicePolicyManager),
                    new PasswordHistoryRestrictionPolicy(context, adminComponent, devicePolicyManager),
                    new PasswordMinimumLengthPolicy(context, adminComponent, devicePolicyManager),
                    new PasswordQualityPolicy(context, adminComponent, devicePolicyManager),

                    new WorkProfileMaxFailedPasswordsWipeRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfileMaxTimeToLockRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfilePasswordExpirationRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfilePasswordHistoryRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfilePasswordMinLengthRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfilePasswordQualityRestriction(context, adminComponent, devicePolicyManager),
                    new ApplicationRestrictionsPolicy(context, adminComponent, devicePolicyManager),

                    new LockTaskApplicationPolicy(context, adminComponent, devicePolicyManager),
                    new DisableNonEmmGooglePlayAccountsPolicy(context, adminComponent, devicePolicyManager),
                    new LockScreenMessagePolicy(context, adminComponent, devicePolicyManager),
                    new RequiredPasswordComplexityPolicy(context, adminComponent, devicePolicyManager),
                    new WorkProfileRequiredComplexityRestriction(context, adminComponent, devicePolicyManager)
            };

        for (PolicyHandler handler : policies) {

            // Admin state is queried again for each handler; a handler that throws is logged by
            // its key and skipped, so the rest of the report is still filled and returned.
            if (handler.isApplicable(DevicePolicyUtils.hasActiveAdmin(context), DevicePolicyUtils.isProfileOwner(context),
                                    DevicePolicyUtils.isDeviceOwner(context))) {
                try {
                     handler.writeTo(policy);
                } catch (Exception exception) {
                    Logger.error("Error when populating policy " + handler.getKey() + ": " + exception.getMessage());
                }
            }
        }


        return policy;
    }

    /** Apply the imposed policy on this device.
     * @param result JSONObject containing the full policy to be applied
     * @return Result of policy application */
    public final CommandResult applyPolicy(JSONObject result) {
        Logger.info("Applying policies");
        CommandResult commandResult = new CommandResult();
        // Proceeds if the app is either a plain active admin or a device or profile owner;
        // otherwise it returns an error and stores nothing.
        if (!(DevicePolicyUtils.hasActiveAdmin(context)) && !DevicePolicyUtils.hasDeviceOrProfileOwnerAdmin(context)) {
            commandResult.addError("Device is not provisioned");
            return commandResult;
        }
        // The raw JSON is saved before any step runs, so the imposed document is kept even when
        // later steps fail or throw.
        new MdmPreferences(context).setImposedPolicies(result.toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Every preference change in this method goes into this one editor and is written once by
        // editor.apply() at the end. getPolicy run in between still sees old values, and an
        // exception that escapes before the end drops all of them.
        SharedPreferences.Editor editor = preferences.edit();

        boolean adminActive = DevicePolicyUtils.hasActiveAdmin(context);
        boolean deviceOwner = DevicePolicyUtils.isDeviceOwner(context);
        boolean profileOwner = DevicePolicyUtils.isProfileOwner(context);

        // Each managed restriction is cleared first, so after the restrictions block further down
        // only the ones set to true in this policy remain. SecurityException is ignored for
        // restrictions the current admin cannot hold.
        if ((deviceOwner)||(profileOwner)) {
            Iterator<String> restrictionIterator = USER_RESTRICTIONS.iterator();
            while (restrictionIterator.hasNext()) {
                String restriction = restrictionIterator.next();
                try {
                    devicePolicyManager.clearUserRestriction(adminComponent,restriction);
                } catch (SecurityException securityException) {
                }
            }
        }

        if ((adminActive||profileOwner)||deviceOwner) {
            // A positive timeout is written to the system setting unless the app lacks write
            // permission on API 23+, in which case the permission screen opens instead. Both paths
            // mark DefaultScreenOffTimeout false; 0 or a missing value marks it true, so getPolicy
            // then reports 0.
            int screenOffTimeout = result.optInt("ScreenOffTimeout",0);
            if (screenOffTimeout > 0) {
                // Ask for the write settings permission when it is missing
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Settings.System.canWrite(context) == false)) {
                    openWriteSettings();
                } else {
                    Settings.System.putInt(context.getContentResolver(), "screen_off_timeout", screenOffTimeout);
                }
                editor.putBoolean("DefaultScreenOffTimeout",false);
            } else {
                editor.putBoolean("DefaultScreenOffTimeout",true);
            }
            Logger.verbose("ScreenOffTimeout = "+screenOffTimeout);
            // A missing DisableCamera key reads as false, so leaving it out of the policy
            // re-enables the camera.
            boolean disableCamera = result.optBoolean("DisableCamera",false);
            devicePolicyManager.setCameraDisabled(adminComponent,disableCamera);
            Logger.verbose("DisableCamera = "+disableCamera);
        }

        // Storage encryption is set for every admin kind except a profile owner.
        if (!(profileOwner)) {
            boolean requireEncryption = result.optBoolean("RequireStorageEncryption",false);
            devicePolicyManager.setStorageEncryption(adminComponent,requireEncryption);
            Logger.verbose("RequireStorageEncryption = "+requireEncryption);
        }

        if ((profileOwner)||(deviceOwner)) {
            // JSONObject.isNull is true both for a missing key and for an explicit JSON null, so
            // either case passes null as the input method.
            String inputMethod = result.isNull("DefaultInputMethod") ? null : result.optString("DefaultInputMethod");
            try {
                devicePolicyManager.setSecureSetting(adminComponent,"default_input_method", inputMethod);
                Logger.verbose("DefaultInputMethod = "+inputMethod);
            } catch (NullPointerException nullPointerException) {
                Logger.error("Couldn't apply secure setting");
                nullPointerException.printStackTrace();
            }
        }


        // Location is set only by a device owner that is not also a profile owner. From API 30 the
        // mode string becomes an on/off switch: "0" turns location off and any other value, such
        // as "3", turns it on. Earlier APIs write the string to the location_mode secure setting.
        if (deviceOwner && !profileOwner) {
            String locationMode = !(result.isNull("LocationMode")) ? result.optString("LocationMode") : null;
            try {
                if (locationMode != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        devicePolicyManager.setLocationEnabled(adminComponent, !(Integer.toString(0).equals(locationMode)));
                    } else {
                        devicePolicyManager.setSecureSetting(adminComponent, "location_mode", locationMode);
                    }
                }
                Logger.debug("LocationMode = "+ locationMode);
            } catch (SecurityException securityException) {
                Logger.warn("LocationMode "+locationMode+" is not supported by profile.");
            }
            // The mode is stored even when applying it failed or when it is null, and getPolicy
            // reads this stored value back.
            editor.putString("LocationMode",locationMode);
        }

        if (deviceOwner&&!profileOwner) {
            // Maps each policy key to the global setting it controls. Entries are visited in
            // HashMap order, which is unspecified.
            HashMap<String,String> globalSettings = new HashMap();
            globalSettings.put("AdbEnabled","adb_enabled");
            globalSettings.put("DataRoamingEnabled","data_roaming");
            globalSettings.put("DevelopmentSettingsEnabled","development_settings_enabled");
            globalSettings.put("WiFiEnabled","wifi_on");
            globalSettings.put("BluetoothEnabled","bluetooth_on");
            Set<Map.Entry<String,String>> entries = globalSettings.entrySet();
            for (Map.Entry<String,String> entry : entries) {
                String key = entry.getKey();
                // has plus isNull tell an absent or null key apart from an explicit false: only
                // the first two give null and skip the setting.
                Boolean enabled =(result.has(key) && !result.isNull(key))?result.optBoolean(key):null;
                if (enabled != null) {
                    try {
                        devicePolicyManager.setGlobalSetting(adminComponent,entry.getValue(),MiscUtils.toGlobalSettingValue(enabled));
                        editor.putBoolean(key,enabled);
                    } catch (SecurityException securityException) {
                        Logger.warn("Global setting "+entry.getValue()+" not supported by profile.");
                        continue;
                    }
                    if (key.equals("WiFiEnabled")) {
                        // Besides the global setting, Wi-Fi is also switched through WifiManager.
                        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
                        wifiManager.setWifiEnabled(enabled);
                        continue;
                    }
                    if (key.equals("BluetoothEnabled")) {
                        // Bluetooth is switched only when its current state differs from the
                        // requested one, so no enable or disable call is made for a state it
                        // already has.
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        boolean bluetoothEnabled = bluetoothAdapter.isEnabled();
                        if (enabled && !bluetoothEnabled) {
                            bluetoothAdapter.enable();
                        } else if (!(enabled) && bluetoothEnabled) {
                            bluetoothAdapter.disable();
                        }
                    }
                    continue;
                }
                // Reached only for absent or null keys: their stored value is dropped so it is no
                // longer reported as a chosen value.
                editor.remove(key);
            }
            // The sleep policy string is passed through unchanged; null skips the setting but is
            // still stored, so getPolicy's stored copy matches the policy.
            String wifiSleepPolicy = result.isNull("WiFiSleepPolicy") ? null : result.optString("WiFiSleepPolicy");
            if (wifiSleepPolicy != null) {
                devicePolicyManager.setGlobalSetting(adminComponent, "wifi_sleep_policy", wifiSleepPolicy);
                Logger.verbose("WiFiSleepPolicy = " + wifiSleepPolicy);
            }
            editor.putString("WiFiSleepPolicy", wifiSleepPolicy);
        }
        if (deviceOwner) {
            // A missing AutoTime reads as false and turns the requirement off.
            boolean autoTime = result.optBoolean("AutoTime",false);
            devicePolicyManager.setAutoTimeRequired(adminComponent,autoTime);
            Logger.verbose("AutoTime = " +autoTime);
        }

        if (deviceOwner||profileOwner) {
            boolean disableScreenCapture = result.optBoolean("DisableScreenCapture",false);
            devicePolicyManager.setScreenCaptureDisabled(adminComponent, disableScreenCapture);
            Logger.verbose("DisableScreenCapture = "+disableScreenCapture);
        }

        if ((deviceOwner)||(profileOwner)) {
            // A missing array leaves the list null, which DevicePolicyManager takes as no limit on
            // accessibility services; a present array, even empty, becomes the allowed list.
            JSONArray servicesArray = result.optJSONArray("AllowedAccessibilityServices");
            ArrayList<String> services = null;
            if (servicesArray != null) {
                services = new ArrayList();
                for (int index = 0; index <servicesArray.length(); index++) {
                    services.add(servicesArray.optString(index));
                }
            }
            devicePolicyManager.setPermittedAccessibilityServices(adminComponent, services);
            Logger.verbose((services!=null)?"AllowedAccessibilityService = " +Arrays.toString(services.toArray()):"AllowedAccessibilityServices = null");
        }

        if ((deviceOwner)||(profileOwner)) {
            // Same pattern as the accessibility list: absent means null and clears the limit.
            JSONArray methodsArray = result.optJSONArray("AllowedInputMethods");
            ArrayList<String> inputMethods = null;
            if (methodsArray != null) {
                inputMethods = new ArrayList();
                for (int index = 0; index <methodsArray.length(); index++) {
                    inputMethods.add(methodsArray.optString(index));
                }
            }
            devicePolicyManager.setPermittedInputMethods(adminComponent,inputMethods);
            Logger.verbose((inputMethods!=null)?"AllowedInputMethod: " +Arrays.toString(inputMethods.toArray()):"AllowedInputMethods: cleared.");
        }

        if ((deviceOwner)||(profileOwner)) {
            // Only account types with an account on the device right now are changed; each is
            // disabled exactly when it is listed. With accounts of types A and B and the list [A],
            // A is disabled and B enabled, and a listed type with no account is left untouched.
            JSONArray accountTypesArray = result.optJSONArray("DisabledAccountManagement");
            ArrayList<String> disabledTypes = null;
            if (accountTypesArray != null) {
                disabledTypes = new ArrayList();
                for (int index = 0; index < accountTypesArray.length(); index++) {
                    disabledTypes.add(accountTypesArray.optString(index));
                }
            }
            AccountManager accountManager = (AccountManager) context.getSystemService("account");
            for (Account account : accountManager.getAccounts()) {
                boolean disabled = disabledTypes!=null && disabledTypes.contains(account.type);
                devicePolicyManager.setAccountManagementDisabled(adminComponent,account.type,disabled);
                Logger.verbose("DisabledAccountManagement = " +account.type + " = " + disabled);
            }
        }

        if (!(profileOwner)) {
            // The bitmask of keyguard features is applied as given; a missing value is 0, which
            // disables no feature.
            int keyguardFeatures = result.optInt("KeyguardDisabledFeatures",0);
            devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, keyguardFeatures);
        }

        if (profileOwner) {
            boolean callerIdDisabled = result.optBoolean("CrossProfileCallerIdDisabled", false);
            devicePolicyManager.setCrossProfileCallerIdDisabled(adminComponent, callerIdDisabled);
            Logger.verbose("CrossProfileCallerIdDisabled = "+callerIdDisabled);
        }

        if ((deviceOwner)||(profileOwner)) {
            // The mute state is also stored because getPolicy reports it from the preference, not
            // from the platform.
            boolean volumeMuted = result.optBoolean("MasterVolumeMuted",false);
            devicePolicyManager.setMasterVolumeMuted(adminComponent, volumeMuted);
            editor.putBoolean("MasterVolumeMuted",volumeMuted);
        }

        if ((deviceOwner)&&!(profileOwner)) {
            // The proxy object needs Host and Port; a missing Port gives -1. It is stored as
            // "host:port" for getPolicy, and a missing object passes null and stores null.
            JSONObject globalProxy = result.optJSONObject("GlobalProxy");
            ProxyInfo proxyInfo;
            if (globalProxy != null) {
                proxyInfo = ProxyInfo.buildDirectProxy(globalProxy.optString("Host"),globalProxy.optInt("Port",-1));
            } else {
                proxyInfo = null;
            }
            devicePolicyManager.setRecommendedGlobalProxy(adminComponent,proxyInfo);
            String proxy = (proxyInfo != null)?proxyInfo.getHost()+":"+proxyInfo.getPort():null;
            Logger.verbose("GlobalProxy = "+proxy);
            editor.putString("GlobalProxy", proxy);
        }

        if (profileOwner) {
            // All cross-profile intent filters are removed and the stored set reset before the new
            // ones are added, so the result matches only this policy.
            devicePolicyManager.clearCrossProfileIntentFilters(adminComponent);
            editor.putStringSet("CrossProfileIntentFilters",null);
            JSONArray filtersArray = result.optJSONArray("CrossProfileIntentFilters");
            if (filtersArray != null) {
                JSONObject filterObject;
                HashSet<String> storedFilters = new HashSet();
                for (int index = 0; index < filtersArray.length(); index++) {
                    filterObject = filtersArray.optJSONObject(index);
                    String action = filterObject.optString("action");
                    String mimeType = filterObject.optString("mimetype");
                    int flags = filterObject.optInt("flags");
                    try {
                        IntentFilter filter = new IntentFilter(action, mimeType);
                        devicePolicyManager.addCrossProfileIntentFilter(adminComponent,filter,flags);
                        Logger.verbose("CrossProfileIntentFilters: action = " +action+", mimetype = "+mimeType+", flags = " + flags);
                        // Stored form is "action;;mimetype;;flags"; a filter with a malformed MIME
                        // type is neither added nor stored.
                        storedFilters.add(action+";;"+mimeType+";;"+flags);
                    } catch (IntentFilter.MalformedMimeTypeException malformedMimeTypeException) {
                        Logger.warn(mimeType+" is not a valid mimetype.");
                    }
                }
                editor.putStringSet("CrossProfileIntentFilters",storedFilters);
            } else {
                Logger.verbose("CrossProfileIntentFilters = empty");
            }
            // Entries stored last time have the form "action;;mimetype;;application;;activity", so
            // index 2 after splitting on ";;" is the package whose persistent preferred activities
            // are cleared. The set is copied because a set returned by getStringSet must not be
            // modified.
            Set<String> preferredActivities = new HashSet<>(preferences.getStringSet("PersistentPreferredActivity",new HashSet()));
            for (String packageName : preferredActivities) {
                // The application is the third part of the stored form (see below).
                devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent,packageName.split(";;")[2]);
            }
            // The copy is emptied and reused to collect the entries added below.
            preferredActivities.clear();
            editor.putStringSet("PersistentPreferredActivity",null);
            JSONArray activitiesArray = result.optJSONArray("PersistentPreferredActivity");
            if (activitiesArray != null) {
                JSONObject activityObject = null;
                for (int index=0;index<activitiesArray.length();index++) {
                    activityObject = activitiesArray.optJSONObject(index);
                    String action = activityObject.optString("action");
                    String mimeType = activityObject.optString("mimetype");
                    String application = activityObject.optString("application");
                    String activity = activityObject.optString("activity");
                    try {
                        IntentFilter filter = new IntentFilter(action,mimeType);
                        devicePolicyManager.addPersistentPreferredActivity(adminComponent,filter,new ComponentName(application,activity));
                        preferredActivities.add(action+";;"+mimeType+";;"+application+";;"+activity);
                        Logger.verbose("PersistentPreferredActivity: action="+action+", mimetype="+mimeType+", component="+application+"/"+activity);
                    } catch (IntentFilter.MalformedMimeTypeException malformedMimeTypeException) {
                        Logger.warn(mimeType+" is not a valid mimetype.");
                    }
                }
                // Only entries whose filter could be built are stored, so the next apply clears
                // exactly the packages it set.
                editor.putStringSet("PersistentPreferredActivity",preferredActivities);
            } else {
                Logger.verbose("PersistentPreferredActivity = empty");
            }
        }

        if ((profileOwner)||(deviceOwner)) {
            // Apps hidden by the previous policy are unhidden first, then the new list is hidden;
            // the preference ends up holding only the new list, or an empty set when the array is
            // absent.
            Set<String> hiddenApps = new HashSet<>(preferences.getStringSet("HiddenApplications", new HashSet()));
            for (String packageName : hiddenApps) {
                devicePolicyManager.setApplicationHidden(adminComponent, packageName,false);
            }
            hiddenApps.clear();
            editor.putStringSet("HiddenApplications",hiddenApps);
            JSONArray hiddenArray = result.optJSONArray("HiddenApplications");
            if (hiddenArray != null) {
                for (int index=0 ; index <hiddenArray.length();index++) {
                    String packageName = hiddenArray.optString(index);
                    devicePolicyManager.setApplicationHidden(adminComponent, packageName, true);
                    hiddenApps.add(packageName);
                    Logger.verbose("HiddenApplications = "+packageName);
                }
                editor.putStringSet("HiddenApplications", hiddenApps);
            } else {
                Logger.verbose("HiddenApplications = empty");
            }
        }

        if (profileOwner) {
            // Widget providers are not stored locally: all current ones are read from the
            // platform, removed, and the new ones added.
            List<String> widgetProviders = devicePolicyManager.getCrossProfileWidgetProviders(adminComponent);
            for (String provider : widgetProviders) {
                devicePolicyManager.removeCrossProfileWidgetProvider(adminComponent, provider);
            }
            JSONArray providersArray = result.optJSONArray("CrossProfileWidgetProviders");
            if (providersArray != null) {
                for (int index = 0; index < providersArray.length(); index++) {
                    String provider= providersArray.optString(index);
                    devicePolicyManager.addCrossProfileWidgetProvider(adminComponent,provider);
                    Logger.verbose("CrossProfileWidgetProviders = "+provider);
                }
            } else {
                Logger.verbose("CrossProfileWidgetProviders = null");
            }
        }

        if ((deviceOwner)||(profileOwner)) {
            // The stored list is dropped first and written again only when the policy has an
            // array; it holds only packages that enableSystemApp accepted. Apps enabled by an
            // earlier policy are not disabled here.
            editor.remove("SystemApplications");
            JSONArray systemAppsArray = result.optJSONArray("SystemApplications");
            if (systemAppsArray != null) {
                HashSet<String> enabledApps = new HashSet();
                String packageName = null;
                for (int index=0;index<systemAppsArray.length();index++) {
                    packageName = systemAppsArray.optString(index);
                    try {
                        Logger.verbose("Enabling system application " + packageName);
                        devicePolicyManager.enableSystemApp(adminComponent, packageName);
                        enabledApps.add(packageName);
                    } catch (NullPointerException | IllegalArgumentException exception) {
                        Logger.warn("System application " + packageName + "  does not exist");
                    }
                }
                editor.putStringSet("SystemApplications",enabledApps);
            }
        }

        if ((profileOwner)||(deviceOwner)) {
            // Uninstall blocks from the previous policy are lifted first. With no array the
            // preference stays null, so getPolicy reports null.
            Set<String> blockedApps = new HashSet<>(preferences.getStringSet("UninstallBlockedApplications", new HashSet()));
            for (String packageName : blockedApps) {
                devicePolicyManager.setUninstallBlocked(adminComponent, packageName, false);
            }
            blockedApps.clear();
            editor.putStringSet("UninstallBlockedApplications",null);
            JSONArray blockedArray = result.optJSONArray("UninstallBlockedApplications");
            if (blockedArray != null) {
                for (int index = 0; index < blockedArray.length();index++) {
                    String packageName = blockedArray.optString(index);
                    devicePolicyManager.setUninstallBlocked(adminComponent, packageName, true);
                    blockedApps.add(packageName);
                    Logger.verbose("UninstallBlockedApplications: "+packageName);
                }
                editor.putStringSet("UninstallBlockedApplications",blockedApps);
            } else {
                Logger.verbose("UninstallBlockedApplications: cleared.");
            }
        }

        if (deviceOwner&&!profileOwner) {
            // The preference stores only the server's list, or null when it is empty, and then
            // this app's own package is appended, plus the dialer and telecom packages when the
            // dialer is installed. For a server list [com.example.kiosk] the preference holds
            // {com.example.kiosk} while DevicePolicyManager gets that package, this app, and two
            // more if the dialer exists.
            List<String> lockTaskApps = new ArrayList();
            JSONArray lockTaskArray = result.optJSONArray("PermittedLockTaskModeApplications");
            if (lockTaskArray != null) {
                for (int index = 0; index < lockTaskArray.length(); index++) {
                    lockTaskApps.add(lockTaskArray.optString(index));
                }
            }
            editor.putStringSet("PermittedLockTaskModeApplications", (lockTaskApps.isEmpty()) ? null : new HashSet(lockTaskApps));
            lockTaskApps.add(context.getPackageName());

            // the dialer and telecom packages are allowed too, so calls work in lock task mode
            if (MiscUtils.getDialerPackageInfo(context)!=null) {
                lockTaskApps.add("in.pribelix.mdm.dialer");
                lockTaskApps.add("com.android.server.telecom");
            }
            String[] packages = lockTaskApps.toArray(new String[0]);
            devicePolicyManager.setLockTaskPackages(adminComponent,packages);
            Logger.verbose("PermittedLockTaskModeApplications: "+Arrays.toString(packages));
        }

        if ((deviceOwner)||(profileOwner)) {
            // Each managed restriction set to true is added; false or missing ones stay cleared
            // from the earlier loop. With no UserRestrictions object at all, unknown sources and
            // debugging features are restricted, which also happens when deactivateAdmin applies
            // an empty policy.
            JSONObject restrictionsObject = result.optJSONObject("UserRestrictions");
            if (restrictionsObject != null) {
                Iterator<String> restrictionIterator = USER_RESTRICTIONS.iterator();
                while (restrictionIterator.hasNext()) {
                    String restriction = restrictionIterator.next();
                    boolean restricted = restrictionsObject.optBoolean(restriction,false);
                    try {
                        if (restricted) {
                            devicePolicyManager.addUserRestriction(adminComponent, restriction);
                        }
                        Logger.verbose("Setting restriction " + restriction + " to " + restricted);
                    } catch (SecurityException securityException) {
                        Logger.warn("Restriction " + restriction + " is not supported by profile.");
                    }
                }
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, "no_install_unknown_sources");
                devicePolicyManager.addUserRestriction(adminComponent, "no_debugging_features");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (deviceOwner) {
                SystemUpdatePolicy updatePolicy;
                // A missing or null SystemUpdatePolicy, or an unknown type, sets a null policy,
                // which removes any update policy in place.
                if (!(result.isNull("SystemUpdatePolicy"))) {
                    int policyType = result.optInt("SystemUpdatePolicy",-1);
                    if (policyType == SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC) {
                        updatePolicy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                    } else if (policyType == SystemUpdatePolicy.TYPE_INSTALL_WINDOWED) {
                        // Window start and end are passed as given; missing values read as 0.
                        updatePolicy = SystemUpdatePolicy.createWindowedInstallPolicy(result.optInt("SystemUpdatePolicyWindowStart"),
                                                                               result.optInt("SystemUpdatePolicyWindowEnd"));
                    } else if (policyType == SystemUpdatePolicy.TYPE_POSTPONE) {
                        updatePolicy = SystemUpdatePolicy.createPostponeInstallPolicy();
                    } else{
                        Logger.error("System update policy unknown");
                        updatePolicy=null;
                    }
                } else {
                    updatePolicy = null;
                }
                devicePolicyManager.setSystemUpdatePolicy(adminComponent,updatePolicy);
            }

            if ((profileOwner)||(deviceOwner)) {
                // Permission policy defaults to prompting the user when the key is missing.
                int permissionPolicy = result.optInt("PermissionPolicy", DevicePolicyManager.PERMISSION_POLICY_PROMPT);
                devicePolicyManager.setPermissionPolicy(adminComponent, permissionPolicy);
                JSONObject grantStates = result.optJSONObject("PermissionGrantStates");
                if (grantStates != null && grantStates.length() > 0) {
                    // PermissionGrantStates maps each package name to an object of permission name
                    // to grant state; each pair is set on its own, and the return value of each
                    // call is only logged.
                    Iterator<String> iterator = (new IteratorIterable<String>(grantStates.keys())).iterator();
                    while (iterator.hasNext()) {
                        String pkg = iterator.next();
                        JSONObject permissions = grantStates.optJSONObject(pkg);
                        Iterator<String> permissionIterator = (new IteratorIterable<String>(permissions.keys())).iterator();
                        while (permissionIterator.hasNext()) {
                            String permission = permissionIterator.next();
                            int grantState = permissions.optInt(permission);
                            Logger.verbose("Set grant state for application "+pkg+", permission "+permission+" to "+grantState+" returned "+devicePolicyManager.setPermissionGrantState(adminComponent,pkg,permission,grantState));
                        }
                    }
                }
            }
        }

        // The kiosk PIN and app set are saved on every apply; a missing key saves null, which
        // getPolicy then reports.
        String kioskPin = result.isNull("KioskPIN") ? null : result.optString("KioskPIN", null);
        JSONArray kioskArray = result.optJSONArray("KioskApplications");
        HashSet<String> kioskApps = null;
        if (kioskArray != null) {
            kioskApps = new HashSet();
            for (int index = 0; index < kioskArray.length(); index++) {
                kioskApps.add(kioskArray.optString(index));
            }
        }
        MiscUtils.saveKioskSettings(context, kioskPin, kioskApps);

            PolicyHandler[] policies = {
                    new MaximumFailedPasswordsForWipePolicy(context, adminComponent, devicePolicyManager),
                    new MaximumTimeToLockPolicy(context, adminComponent, devicePolicyManager),
                    new PasswordExpirationTimeoutPolicy(context, adminComponent, devicePolicyManager),
                    new PasswordHistoryRestrictionPolicy(context, adminComponent, devicePolicyManager),
                    new PasswordQualityPolicy(context, adminComponent, devicePolicyManager),
                    new PasswordMinimumLengthPolicy(context, adminComponent, devicePolicyManager),

                    new WorkProfileMaxFailedPasswordsWipeRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfileMaxTimeToLockRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfilePasswordExpirationRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfilePasswordHistoryRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfilePasswordQualityRestriction(context, adminComponent, devicePolicyManager),
                    new WorkProfilePasswordMinLengthRestriction(context, adminComponent, devicePolicyManager),
                    new ApplicationRestrictionsPolicy(context, adminComponent, devicePolicyManager),

                    new LockTaskApplicationPolicy(context, adminComponent, devicePolicyManager),
                    new DisableNonEmmGooglePlayAccountsPolicy(context, adminComponent, devicePolicyManager),
                    new LockScreenMessagePolicy(context, adminComponent, devicePolicyManager),
                    new RequiredPasswordComplexityPolicy(context, adminComponent, devicePolicyManager),
                    new WorkProfileRequiredComplexityRestriction(context, adminComponent, devicePolicyManager)
            };
            for (PolicyHandler handler : policies) {
                // Unlike getPolicy, applicability uses the admin flags captured at the start of
                // this method; a handler that throws is logged and the others still run.
                if (handler.isApplicable(adminActive, profileOwner, deviceOwner)) {
                    try {
                        handler.apply(result);
                    } catch(Exception exception) {
                        Logger.error("Error when applying policy " + handler.getKey() + ": " + exception.getMessage());
                    }
                }
            }


        // Single write of all preference changes gathered above.
        editor.apply();
        return commandResult;
    }

    /** Deactivates the device admin. */
    public final void deactivateAdmin() {
        // Stops the foreground service and, from API 26, disables the DeviceAdminService
        // component; DONT_KILL_APP keeps the process alive for the rest of this method.
        context.stopService(new Intent(context,DeviceAdminForegroundService.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            PackageManager pm = context.getPackageManager();
            ComponentName componentName = new ComponentName(context.getApplicationContext(), DeviceAdminService.class);
            pm.setComponentEnabledSetting(componentName
                    , PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    , PackageManager.DONT_KILL_APP);
        }

        synchronized (this) {
            // Applying an empty policy undoes what applyPolicy set, through the missing-key
            // defaults of each block; it also saves "{}" as the imposed policy and adds the two
            // default restrictions. The lock is this instance's monitor.
            applyPolicy(new JSONObject());
        }

        ComplianceNotifier.updateNotifications(context,true);
        // Local state is cleared after the empty policy, so MdmPreferences and the other stores
        // end up reset rather than holding "{}".
        new MdmPreferences(context).reset();
        new XaasDatabase(context).clearAll();
        context.getSharedPreferences("xaas", Context.MODE_PRIVATE).edit().clear().apply();
        CatalogDbHelper dbHelper = new CatalogDbHelper(context);
        // Every row of the catalog's application table is deleted before the notification and
        // uninstallMissing calls run.
        dbHelper.getWritableDatabase().delete("application", null, null);
        dbHelper.showInstallNotification();
        dbHelper.close();
        WifiNetworkManager.removeAllNetworks(context);
        SilentInstaller installer = new SilentInstaller(context);
        installer.uninstallMissing(context);
        ComponentName receiverComponent = MDMDeviceAdminReceiver.getComponentName(context);

        // The reset password token exists only from API 26 and only for owner admins, so it is
        // cleared only then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DevicePolicyUtils.hasDeviceOrProfileOwnerAdmin(context)) {
            devicePolicyManager.clearResetPasswordToken(receiverComponent);
        }
        // Only a plain active admin is removed; a device or profile owner stays in place.
        if (!(DevicePolicyUtils.hasDeviceOrProfileOwnerAdmin(context))&&(DevicePolicyUtils.hasActiveAdmin(context))) {
            devicePolicyManager.removeActiveAdmin(receiverComponent);
        }
    }

    /** Start or stop lock task mode with the matching lock task activity as home screen.
     * @param lock true to start lock task mode, false to stop it
     * @param message Message shown by the lock task activity
     * @return false if the device is not device owner */
    public final boolean setLockTaskMode(boolean lock, String message) {
        // restrictedMode picks the outgoing-calls lock task activity over the regular one.
        boolean restrictedMode = false;
        // The choice of lock task activity depends on the dialer's restricted_mode restriction,
        // which is read only on API 23+ and by a device owner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DevicePolicyUtils.isDeviceOwner(context) && MiscUtils.getDialerPackageInfo(context) != null) {
            Bundle dialerRestrictions = devicePolicyManager.getApplicationRestrictions(adminComponent, "in.pribelix.mdm.dialer");
            if (dialerRestrictions != null) {
                restrictedMode = dialerRestrictions.getBoolean("restricted_mode", false);
            }
        }
        Class<?> lockTaskActivity;
        if (restrictedMode) {
            Logger.debug("Start outgoing calls adminlock !");
            lockTaskActivity = LockTaskOutgoingCallsActivity.class;
        } else {
            Logger.debug("Start regular adminlock !");
            lockTaskActivity = LockTaskActivity.class;
        }
        // The device owner check comes after the activity choice; without device owner status
        // nothing is changed and false is returned.
        if (!(DevicePolicyUtils.isDeviceOwner(context))) {
            return false;
        }
        // The locked flag is stored before the activity is started or stopped.
        new MdmPreferences(context).setAdminLocked(lock);
        Intent intent = new Intent(context, lockTaskActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (lock) {
            Logger.debug("Application is now starting the lock task mode");
            // Locking makes the lock task activity the persistent HOME handler, disables all
            // keyguard features (Integer.MAX_VALUE sets every bit), and restricts physical media
            // and debugging before the activity starts.
            ComponentName lockTaskComponent = new ComponentName(context, lockTaskActivity);
            ComponentName homeLauncher = MiscUtils.getDefaultHomeActivity(context);
            // remember the previous home launcher to restore it when lock task mode stops
            if (!(homeLauncher.equals(lockTaskComponent))) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("locktask_homelauncher", homeLauncher.flattenToString());
                editor.apply();
            }
            MiscUtils.setComponentEnabled(context, lockTaskActivity, true);
            IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
            filter.addCategory("android.intent.category.HOME");
            filter.addCategory("android.intent.category.DEFAULT");
            devicePolicyManager.addPersistentPreferredActivity(adminComponent, filter, lockTaskComponent);
            devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, Integer.MAX_VALUE);
            devicePolicyManager.addUserRestriction(adminComponent, "no_physical_media");
            devicePolicyManager.addUserRestriction(adminComponent, "no_debugging_features");
            intent.putExtra("message", message);
            if (restrictedMode) {
                intent.putExtra("dialer_package_name", "in.pribelix.mdm.dialer");
            }
            context.startActivity(intent);
        } else {
            Logger.debug("Application is now stopping the lock task mode");
            // The activity is started with a stop extra; a failure to start it is ignored so the
            // cleanup below still runs.
            intent.putExtra("stop", true);
            try {
                context.startActivity(intent);
            } catch (Exception exception) {}
            // Clearing this package's persistent preferred activities removes the HOME preference
            // set when locking; the saved launcher, if any, is then made the preferred HOME and
            // its key removed.
            devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent, context.getPackageName());
            MiscUtils.setComponentEnabled(context, lockTaskActivity, false);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String homeLauncher = preferences.getString("locktask_homelauncher", null);
            if (homeLauncher != null) {
                IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
                filter.addCategory("android.intent.category.HOME");
                filter.addCategory("android.intent.category.DEFAULT");
                devicePolicyManager.addPersistentPreferredActivity(adminComponent, filter, ComponentName.unflattenFromString(homeLauncher));
                preferences.edit().remove("locktask_homelauncher").apply();
            }
        }
        return true;
    }

    /**
     * Builds a controller bound to the given context; the admin component and DevicePolicyManager
     * both come from MDMDeviceAdminReceiver.
     */
    public PolicyController(Context context) {
        this.context=context;
        adminComponent = MDMDeviceAdminReceiver.getComponentName(context);
        devicePolicyManager = MDMDeviceAdminReceiver.getDevicePolicyManager(context);
    }

    /** Set the device to Lock Task Mode, disabling navigation to other apps.
     * @param cmd Lock task mode settings
     * @return Result of lock task mode configuration */
    public final CommandResult setLocked(Command cmd) {
        CommandResult commandResult = new CommandResult() ;
        // Only the exact string "true" locks; any other value, or no Lock parameter, unlocks. A
        // missing message becomes an empty string.
        boolean lock = Objects.equals(cmd.getParam("Lock"), "true");
        String message = cmd.hasParam("Message")?cmd.getParam("Message"):"";
        if (!(setLockTaskMode(lock,message))) {
            commandResult.addError("Device owner is required");
            // Without device owner status the result holds an error and reports Locked as false
            // whatever was asked.
            lock = false;
        }
        JSONObject json = new JSONObject();

        try {
            json.put("Locked", lock);
        } catch(JSONException jsonException) {}

        commandResult.setJson(json);
        return commandResult;
    }

    /** Reboot the device */
    public final void rebootDevice() {
        // Unlike the other commands, this one reports failure by throwing: it needs device owner
        // status and API 24 or later.
        if (!(DevicePolicyUtils.isDeviceOwner(context))) {
            throw new IllegalStateException("Device is not device owner");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            throw new IllegalStateException("Command not supported by current OS version");
        }
        try {
            // DevicePolicyManager.reboot throws IllegalStateException during an ongoing call; it
            // is rethrown with a message saying so.
            devicePolicyManager.reboot(adminComponent);
        } catch (IllegalStateException illegalStateException) {
            throw new IllegalStateException("Device has an ongoing call");
        }
    }

    /** Reset the device password.
     * @param password New password to set
     * @param token Token required to set the password on Android O+ devices
     * @return Result of password initialization */
    public final CommandResult resetPassword(String password,byte[] token) {
        Logger.debug("Resetting password");
        String error = null;
        boolean adminActive = DevicePolicyUtils.hasActiveAdmin(context);
        // A null error at the end means success. The device must have a plain active admin or a
        // device or profile owner.
        if (!adminActive&&!DevicePolicyUtils.hasDeviceOrProfileOwnerAdmin(context)) { error = "Device is not managed"; } else {
            // Before the reset, password requirements are lowered so the new password is accepted:
            // from API 31 the required complexity is set to the unspecified value; below it
            // quality is set to unspecified, or to numeric on API 30, and minimum length to 0.
            int passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                devicePolicyManager.setRequiredPasswordComplexity(passwordQuality);
            } else{
                if (Build.VERSION.SDK_INT==Build.VERSION_CODES.R) {
                    passwordQuality=DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                }

                devicePolicyManager.setPasswordQuality(adminComponent,passwordQuality);
                devicePolicyManager.setPasswordMinimumLength(adminComponent,0);

            }
            // From API 26 an owner admin must use the token-based reset; a plain admin, or any
            // admin below API 26, uses the older resetPassword.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)&&(DevicePolicyUtils.hasDeviceOrProfileOwnerAdmin(context))) {
                try {
                    boolean resetDone=devicePolicyManager.resetPasswordWithToken(adminComponent,password,token,0);
                    if (resetDone) {
                        error = null;
                    } else {
                        error = "Failed to reset password";
                    }
                } catch (IllegalStateException exception) {
                    // IllegalStateException is reported as an invalid token and
                    // NullPointerException as a missing token; both leave the password unchanged.
                    error = "Reset password token is invalid";
                } catch (NullPointerException exception) {
                    error = "Token was not supplied";
                }
            } else {
                try {
                    boolean resetDone=devicePolicyManager.resetPassword(password,0);
                    if (resetDone) {
                        error = null;
                    } else {
                        error = "Failed to reset password";
                    }
                } catch (SecurityException exception) {
                    error = "Failed to reset password";
                }
            }
        }
        CommandResult cr=new CommandResult();
        if (error != null) {
            cr.addError(error);
            Logger.error("Error when trying to reset the password: "+ error);
        }
        return cr;
    }

    /** Wipes the device. */
    public final void wipeDevice() {
        if (DevicePolicyUtils.isDeviceOwner(context)) {
            // A device owner first lifts the factory reset restriction that applyPolicy may have
            // set.
            devicePolicyManager.clearUserRestriction(adminComponent,"no_factory_reset");
        }
        // External storage is always wiped; a device owner on API 22+ also wipes factory reset
        // protection data.
        int wipeFlags = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)&&(DevicePolicyUtils.isDeviceOwner(context)))?DevicePolicyManager.WIPE_EXTERNAL_STORAGE|DevicePolicyManager.WIPE_RESET_PROTECTION_DATA:DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
        try {
            try {
                // If wiping with these flags throws NullPointerException, it is retried with no
                // flags; a SecurityException from either call is logged and the method returns
                // normally.
                devicePolicyManager.wipeData(wipeFlags);
            } catch (NullPointerException nullPointerException) {
                devicePolicyManager.wipeData(0);
            }
        } catch (SecurityException securityException) {
            Logger.error("Device could not be wiped as device is not managed");
        }
    }
}
