/*
 * Decides whether the device-level screen lock meets the admin's password policy, and supplies the
 * message and settings shortcut for fixing it. For a profile owner on API 24 or later, it checks
 * the parent profile's lock instead.
 */
package app.policy;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.DevicePolicyUtils;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;

/** Check if the entire device has the required password */
final class DevicePasswordCheck implements PasswordCheck {
  private final Context context;

  public DevicePasswordCheck(Context context) {
    this.context = context;
  }

  @Override
  public final String getMessage() {
    return context.getString(R.string.device_password_not_sufficient);
  }

  @Override
  public final PendingIntent getSettingsIntent() {
    Intent intent;
    // A profile owner on API 24 or later has to target the parent profile's lock, so it opens the
    // parent password screen. Otherwise the ordinary new-password screen is used.
    if (DevicePolicyUtils.isProfileOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
    } else {
      intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
    }

    int flags = 0;
    // From API 31 a PendingIntent needs an explicit mutability flag. Earlier versions accept 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags = PendingIntent.FLAG_IMMUTABLE;
    }
    return PendingIntent.getActivity(context, 0, intent, flags);
  }

  @Override
  public final boolean isPasswordSufficient() {
    // With no active admin and no owner status there is no policy to enforce, so the check passes.
    if (!DevicePolicyUtils.hasActiveAdmin(context) && !DevicePolicyUtils.isAnyOwnerApp(context)) {
      return true;
    }
    ComponentName adminComponent = MDMDeviceAdminReceiver.getComponentName(context);
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    try {
      if (!DevicePolicyUtils.hasActiveAdmin(context)) {
        return true;
      }
      // When the app is not a profile owner, or the device is below API 24, the current user's
      // password is checked directly.
      if (!DevicePolicyUtils.isProfileOwner(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        return dpm.isActivePasswordSufficient();
      }
      try {
        return dpm.getParentProfileInstance(adminComponent).isActivePasswordSufficient();
      } catch (SecurityException e) {
        // Fall back to the password of the current user
        return dpm.isActivePasswordSufficient();
      }
    } catch (IllegalStateException e) {
      // Treat the password as sufficient when its state can't be read
      return true;
    }
  }
}
