/*
 * Stores a package to run in lock task mode and launches it. apply keeps the name only if the
 * package has a launch intent, and stores the name or null under "LockTaskApplication". It then
 * calls startLockTask, which reads the stored name back, so startLockTask can also be called later
 * to relaunch. Only device owners on Android P or later run it.
 */
package app.policy.rules;

import android.app.ActivityOptions;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

import app.util.DevicePolicyUtils;
import device.Logger;

public final class LockTaskApplicationPolicy extends PolicyHandler {

    public LockTaskApplicationPolicy(Context context, ComponentName cn,
                                     DevicePolicyManager policyManager) {
        super(context, cn, policyManager);
    }

    @Override
    public boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner,
            boolean isDeviceOwner) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }

        return isDeviceOwner;
    }

    @Override
    public String getKey() {
        return "LockTaskApplication";
    }

    @Override
    public void apply(JSONObject config) {
        // The null fallback separates a missing key from a given name.
        String lockTaskApplication = config.optString("LockTaskApplication", null);
        if (lockTaskApplication != null) {
            PackageManager packageManager = context.getPackageManager();
            Intent lockTaskApplicationIntent = packageManager.getLaunchIntentForPackage(lockTaskApplication);
            // A package without a launch intent is treated as unset, so nothing is stored for it
            // and no launch is attempted.
            if (lockTaskApplicationIntent == null) {
                lockTaskApplication = null;
            }
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        // Putting null removes the entry, so a missing or unusable package clears an earlier
        // choice.
        editor.putString("LockTaskApplication", lockTaskApplication);
        editor.apply();

        Logger.verbose("LockTaskApplication: " + lockTaskApplication);
        if (lockTaskApplication != null) {
            // SharedPreferences.apply updates the in-memory values at once, so startLockTask reads
            // the name just stored.
            startLockTask();
        }
    }

    @Override
    public void writeTo(Bundle restrictions) {
        String lockTaskApplication = getPreferences().getString("LockTaskApplication", null);
        restrictions.putString("LockTaskApplication", lockTaskApplication);
    }

    /**
     * Returns true only after the launch activity is started. It returns false when no name is
     * stored, when this app is not device owner, below Android P, or when the package has no
     * launch intent.
     */
    public boolean startLockTask() {
        String lockTaskApplication = getPreferences().getString("LockTaskApplication", null);
        if (lockTaskApplication == null) {
            return false;
        }

        if (!DevicePolicyUtils.isDeviceOwner(context)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            // These options start the launched activity in lock task mode.
            activityOptions.setLockTaskEnabled(true);

            PackageManager packageManager = context.getPackageManager();
            Intent lockTaskApplicationIntent = packageManager.getLaunchIntentForPackage(
                    lockTaskApplication);
            if (lockTaskApplicationIntent != null) {
                // NEW_TASK lets startActivity run from a non-Activity context and opens the app in
                // its own task.
                lockTaskApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(lockTaskApplicationIntent, activityOptions.toBundle());
                return true;
            }
            Logger.error("Could not start " + lockTaskApplication + " as lock task, launch intent not found");
        }
        return false;
    }


}
