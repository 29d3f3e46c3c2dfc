/*
 * Runs the one-time setup of a managed profile: it names the profile, grants permissions, adds
 * user restrictions, enables chosen system apps, sets up cross-profile intents and finally enables
 * the profile. A "done" flag in the "post-provisioning" preferences is written only after every
 * step has run. A call that throws partway therefore repeats the whole sequence next time, while a
 * finished one makes later calls return early.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;

import app.devicecontrol.DeviceHelper;
import app.permissions.ProvisioningPermissions;
import app.provisioning.ManagedProvisioning;
import app.util.DevicePolicyUtils;

import com.google.android.apps.work.dpcsupport.ApplicationRestrictionsProxyEnabler;

import device.Logger;

import in.pribelix.mdm.MDMDeviceAdminReceiver;

public final class ProfileProvisioner {

  private final Context context;

  private final SharedPreferences prefs;

  public ProfileProvisioner(Context context) {
    this.context = context;

    prefs = context.getSharedPreferences("post-provisioning", Context.MODE_PRIVATE);
  }

  public final void provision() {
    if (prefs.getBoolean("done", false)) {
      Logger.warn("Device is already provisioned");
      return;
    }

    Logger.info("Enabling the profile and setting the name Example Workspace");
    DevicePolicyManager dpm = MDMDeviceAdminReceiver.getDevicePolicyManager(context);
    ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);

    dpm.setProfileName(admin, "Example Workspace");

    String[] permissions = ProvisioningPermissions.getPermissions();
    DeviceHelper.grantPermissions(dpm, admin, permissions);
    // WRITE_SETTINGS is granted in its own call after the provisioning permission set.
    DeviceHelper.grantPermissions(dpm, admin, new String[] {
        android.Manifest.permission.WRITE_SETTINGS
    });

    new ApplicationRestrictionsProxyEnabler(context, admin)
        .enable();

    ManagedProvisioning.ensureWorkingEnvironment(context, admin);

    dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);

    dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);

    for (String system_app : new String[]{
            "com.android.launcher3",
            "com.android.chrome",
    }) {
      // A missing system app is logged and skipped, so one absent package does not stop
      // provisioning.
      try {
        dpm.enableSystemApp(admin, system_app);
      } catch (NullPointerException | IllegalArgumentException e) {
        Logger.warn(system_app + " is not available on this device");
      }
    }

    // Only a device owner sets this app as a lock-task package.
    if (dpm.isDeviceOwnerApp(context.getPackageName())) {
      dpm.setLockTaskPackages(admin, new String[]{context.getPackageName()});
    }

    // Let the managed profile receive the open-work-profile action from the parent
    dpm.addCrossProfileIntentFilter(admin, new IntentFilter("in.pribelix.mdm.OPEN_WORK_PROFILE"),
        DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
    // A filter with no data scheme matches only intents that carry no data. A second filter with
    // the "mdm" scheme is therefore needed for intents carrying mdm: URIs.
    IntentFilter woaSchemeFilter = new IntentFilter("in.pribelix.mdm.OPEN_WORK_PROFILE");
    woaSchemeFilter.addDataScheme("mdm");
    dpm.addCrossProfileIntentFilter(admin, woaSchemeFilter,
        DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);

    // Below API 24 the profile is always enabled. On newer versions it is enabled only when the
    // app is a profile owner.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || DevicePolicyUtils
        .isProfileOwner(context)) {
      dpm.setProfileEnabled(admin);
    }

    // The flag is set after all the steps above. apply writes it asynchronously.
    prefs.edit().putBoolean("done", true).apply();
    Logger.info("Profile Provisioning is complete");
  }
}
