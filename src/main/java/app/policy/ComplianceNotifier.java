/*
 * Checks the device and work-profile password policies and acts on the result in two ways: it
 * posts up to three ongoing notifications, and, when the app is an owner, it suspends or hides
 * launchable apps until the passwords comply. updateNotifications gets the failed PasswordCheck
 * objects from getFailedChecks and turns them into notifications through buildNotification on the
 * "mdm" channel. It then changes app visibility through DevicePolicyManager. The locked packages
 * and the time of the first lockdown are kept in the "mdm.device_compliance" preferences. A later
 * compliant call uses them to know what to reveal, and a later non-compliant call uses them to
 * keep the original grace-period start.
 */
package app.policy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.devicecontrol.NotificationHelper;
import app.util.DevicePolicyUtils;

import device.Logger;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A compliance checker that verifies the password requirements.
 *
 * <p>It notifies the user and locks apps while the device is not compliant.
 */
public final class ComplianceNotifier {

    /** A list of packages that are exempt from being hidden. */
    private static final String[] EXEMPT_PACKAGES = {
            "com.android.launcher3",
            "com.android.settings",
            "com.android.systemui",
            "com.android.vending",
            "com.google.android.launcher",
            "com.google.android.googlequicksearchbox",
    };

    /** Sends a notification if the current device does not satisfy the compliance requirements. */
    public static void updateNotifications(Context context, boolean useFullScreenIntent) {
        // The checks run again on every call, so repeated calls are fine. An empty list means
        // compliant, which posts no notifications and reveals any locked apps.
        List<PasswordCheck> checks = getFailedChecks(context);
        boolean isCompliant = checks.isEmpty();

        Logger.debug("Is device hitting compliance issue? " + !isCompliant);

        List<Notification> notifications = new ArrayList<>();

        if (!isCompliant) {
            notifications.add(
                    buildNotification(
                            context,
                            context.getText(R.string.device_compliance_issue_text),
                            context.getText(R.string.device_compliance_issue_big_text),
                            /* settingsIntent= */ null,
                            useFullScreenIntent));

            // This adds one notification per failed check, in the order getFailedChecks returns
            // them. Each one opens that check's password settings when tapped.
            for (PasswordCheck check : checks) {
                String text = check.getMessage();
                PendingIntent settings = check.getSettingsIntent();
                notifications.add(
                        buildNotification(context, text, /* bigText= */ null, settings, false));
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later the channel must exist before notify is called. Its id "mdm" must
        // match the one buildNotification passes to the builder.
        NotificationHelper.createChannel(
                notificationManager, "mdm", context.getString(R.string.notification_mdm_channel_name));

        // There are 3 IDs available for this usage. If there are more than 3 notifications, the
        // rest are ignored. If there are fewer, then the remaining ones will be cancelled.
        for (int i = 0; i < 3; i++) {
            // With two checks there are at most three notifications. For example, one failed check
            // gives a summary plus one entry, so ids start and start+1 are posted and start+2 is
            // cancelled. A compliant device cancels all three, clearing earlier warnings.
            int id = R.id.device_compliance_notification_start + i;
            if (i < notifications.size()) {
                notificationManager.notify(id, notifications.get(i));
            } else {
                notificationManager.cancel(id);
            }
        }

        // Locking apps needs owner rights, so without them only the notifications change.
        if (DevicePolicyUtils.isAnyOwnerApp(context)) {
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            PackageManager pm = context.getPackageManager();
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("mdm.device_compliance", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (!isCompliant) {
                // The array is copied into an ArrayList because the list from Arrays.asList is
                // fixed-size and add would throw.
                List<String> exemptPackages = new ArrayList<>(Arrays.asList(EXEMPT_PACKAGES));
                exemptPackages.add(context.getPackageName());
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                // The app that answers the HOME intent is exempt as well, so the user keeps a home
                // screen. resolveActivity can return null, hence the check.
                ResolveInfo launcherInfo = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

                if (launcherInfo != null) {
                    String packageName = launcherInfo.activityInfo.packageName;
                    if (!exemptPackages.contains(packageName)) {
                        exemptPackages.add(packageName);
                    }
                }
                Set<String> packagesToHide = new HashSet<>();
                for (PackageInfo packageInfo :
                        pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
                    // Packages with no launch intent are left alone. Only launchable, non-exempt
                    // apps are locked.
                    boolean exempt = pm.getLaunchIntentForPackage(packageInfo.packageName) == null
                            || exemptPackages.contains(packageInfo.packageName);
                    if (!exempt) {
                        packagesToHide.add(packageInfo.packageName);
                    }
                }

                // Keep the time of the first lockdown, so the grace period can be preserved.
                long lockdownTime =
                        sharedPreferences.getLong("lockdown_time", System.currentTimeMillis());

                // Suspending needs API 24; older devices and an expired grace period hide the apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && System.currentTimeMillis() - lockdownTime <= 60 * 60 * 1000) {
                    // suspend the apps during the first hour
                    dpm.setPackagesSuspended(
                            admin, packagesToHide.toArray(new String[packagesToHide.size()]), true);
                } else {
                    // Apps are hidden instead of suspended below API 24, or once more than 60 * 60
                    // * 1000 = 3,600,000 ms have passed since the stored lockdown time. For
                    // example, a first lockdown at T and a call at T + 61 min land here, while a
                    // call at T + 30 min suspends.
                    for (String packageToHide : packagesToHide) {
                        dpm.setApplicationHidden(admin, packageToHide, true);
                    }
                }

                // Only keep track of packages hidden by us, so they can be unhidden later.
                packagesToHide.addAll(sharedPreferences.getStringSet("hidden_packages", new HashSet<>()));
                // The stored set is the union of this round's targets and earlier ones, so apps
                // locked before stay on the reveal list even if this round no longer selects them.
                editor.putStringSet("hidden_packages", packagesToHide);
                // Writing back the value read above keeps the first lockdown time fixed across
                // repeated non-compliant calls. Only the compliant branch clears it.
                editor.putLong("lockdown_time", lockdownTime);

            } else {
                // Every recorded package is undone both ways, because the record does not say
                // whether it was suspended or hidden.
                Set<String> packagesToReveal =
                        sharedPreferences.getStringSet("hidden_packages", new HashSet<>());
                // The exempt packages are revealed as well.
                packagesToReveal.addAll(Arrays.asList(EXEMPT_PACKAGES));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dpm.setPackagesSuspended(
                            admin, packagesToReveal.toArray(new String[packagesToReveal.size()]), false);
                }
                for (String packageToReveal : packagesToReveal) {
                    dpm.setApplicationHidden(admin, packageToReveal, false);
                }

                // With both keys cleared, the next non-compliance starts a fresh one-hour
                // suspension window.
                editor.remove("hidden_packages");
                editor.remove("lockdown_time");
            }

            editor.apply();
        }

    }

    /**
     * Builds one ongoing notification on the "mdm" channel that the user cannot clear. When
     * bigText is given it makes the notification expandable, and when settingsIntent is given it
     * becomes the tap action. FLAG_LOCAL_ONLY keeps the notification off bridged devices.
     * useFullScreenIntent raises the priority to maximum and adds default lights and vibration.
     */
    private static Notification buildNotification(
            Context context,
            CharSequence text,
            CharSequence bigText,
            PendingIntent settingsIntent,
            boolean useFullScreenIntent) {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "mdm");
        notificationBuilder.setSmallIcon(R.drawable.company_icon_white);
        notificationBuilder.setContentTitle(context.getText(R.string.app_name));
        notificationBuilder.setContentText(text);

        if (bigText != null) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(bigText);
            notificationBuilder.setStyle(style);
        }

        if (settingsIntent != null) {
            notificationBuilder.setContentIntent(settingsIntent);
        }

        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_LOCAL_ONLY;

        if (useFullScreenIntent) {
            notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            notification.priority = Notification.PRIORITY_MAX;
        }

        return notification;
    }

    /**
     * The device check runs before the profile check, and that order sets the order of the
     * per-check notifications. A check counts as failed only when isPasswordSufficient returns
     * false.
     */
    private static List<PasswordCheck> getFailedChecks(Context context) {
        PasswordCheck[] checks = {new DevicePasswordCheck(context), new ProfilePasswordCheck(context)};

        List<PasswordCheck> failedChecks = new ArrayList<>();

        for (PasswordCheck check : checks) {
            if (!check.isPasswordSufficient()) {
                failedChecks.add(check);
            }
        }

        return failedChecks;
    }

    /** Returns true if the current device satisfies all the compliance requirements. */
    public static boolean isCompliant(Context context) {
        // Runs the same checks as updateNotifications but posts nothing and locks no apps.
        return getFailedChecks(context).isEmpty();
    }
}
