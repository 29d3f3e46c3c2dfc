/*
 * Checks whether the work profile's own password meets the policy. It applies only when the app is
 * a profile owner on API 24 or later and passes in every other case.
 */
package app.policy;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import app.util.MiscUtils;

import app.util.DevicePolicyUtils;

import in.pribelix.mdm.R;

/** Check if the work profile has the required password */
final class ProfilePasswordCheck implements PasswordCheck {
  private final Context context;

  public ProfilePasswordCheck(Context context) {
    this.context = context;
  }

  @Override
  public final String getMessage() {
    return context.getString(R.string.profile_password_not_sufficient);
  }

  @Override
  public final PendingIntent getSettingsIntent() {
    // By default this opens the new-password screen for the calling user.
    String intentAction = DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
    if (DevicePolicyUtils.isProfileOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // On versions 7.1.0 to 7.1.1 open the security settings instead
      if (MiscUtils.compareReleaseVersion("7.1.0") >= 0 && MiscUtils.compareReleaseVersion("7.1.1") <= 0) {
        intentAction = Settings.ACTION_SECURITY_SETTINGS;
      }
    }
    Intent intent = new Intent(intentAction);

    int flags = 0;
    // From API 31 a PendingIntent needs an explicit mutability flag. Earlier versions accept 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags = PendingIntent.FLAG_IMMUTABLE;
    }
    return PendingIntent.getActivity(context, 0, intent, flags);
  }

  @Override
  public final boolean isPasswordSufficient() {
    if (!DevicePolicyUtils.isProfileOwner(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return true;
    }
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    try {
      // Inside a profile owner this reads the profile's own lock, not the parent's, which
      // DevicePasswordCheck covers.
      return dpm.isActivePasswordSufficient();
    } catch (IllegalStateException e) {
      // Treat the password as sufficient when its state can't be read
      return true;
    }
  }
}
