/*
 * Runs the provisioning chain that prepares a device for work accounts and reports progress from 0
 * to 1 to one InstallListener. start checks preconditions, grants permissions, prepares Chrome,
 * enroller sync and lock-task packages, then makes sure the Play Store is current, downloading it
 * through PlayStoreDownloader when allowed. ensurePlayServices then runs checkin and the update,
 * and ensureEnrollerAccountsRemoved and enableAuthenticator finish. Each step either calls the
 * next, hands off to an asynchronous helper whose listener calls back in, or ends with
 * reportError.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import install.InstallListener;
import common.LockTaskPackages;
import common.SetupError;

import java.io.InputStream;
import java.util.Collections;
import java.util.Objects;

final class ProvisioningController {
    /**
     * Granted through PermissionGrantHelper before any setup runs; if granting fails, start
     * reports FAILED_PRECONDITION.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.MANAGE_ACCOUNTS",
            "android.permission.WRITE_SYNC_SETTINGS",
            "com.google.android.providers.gsf.permission.READ_GSERVICES"};
    private final boolean provisionAllowed;
    private PlayServicesVersionChecker versionChecker;
    final Context context;
    final Handler handler;
    private final ComponentName adminComponent;
    private InstallListener callback;
    private final WorkAccountManager accountHelper;
    private final EnrollerSyncDisabler enrollerSyncDisabler;
    private final DevicePolicyHelper devicePolicyHelper;
    private final DevicePolicyManager devicePolicyManager;
    private final LockTaskPackages arcHelper;

    /**
     * The helpers are built once here, and every later step shares this controller's context,
     * handler and admin component.
     */
    ProvisioningController(Context context, ComponentName componentName, Handler handler) {
        WorkAccountManager accountHelper = new WorkAccountManager(context);
        EnrollerSyncDisabler enrollerSyncDisabler = new EnrollerSyncDisabler(context);
        LockTaskPackages arcHelper = new LockTaskPackages(context, componentName);

        this.arcHelper = arcHelper;
        this.enrollerSyncDisabler = enrollerSyncDisabler;
        this.accountHelper = accountHelper;
        this.context = context;
        this.adminComponent = componentName;
        this.handler = handler;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.devicePolicyHelper = new DevicePolicyHelper(context);
        this.provisionAllowed = true;
        this.versionChecker = new PlayServicesVersionChecker(context);
    }

    final void start(InstallListener callback) {
        // callback must be set before any report method runs; reportProgress and reportError read
        // it without a null check.
        this.callback = callback;

        final String text;

        // Every precondition failure below reports this same error, and only the logged text
        // differs.
        SetupError error = SetupError.FAILED_PRECONDITION;


        // Without the system feature org.chromium.arc.device_management, setup must be finished,
        // meaning device_provisioned equals 1. A missing setting reads as 0 and counts as not
        // finished.
        if (!this.context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") && Settings.Global.getInt(this.context.getContentResolver(), "device_provisioned", 0) != 1) {
            text = "SetupWizard is still running. Please wait for onProfileProvisioningComplete before calling";
        } else if (!this.devicePolicyHelper.isOwnerApp() && !this.devicePolicyHelper.hasActiveAdmin()) {
            text = "Must be Device Owner, Profile Owner, or Device Admin to use this API.";
        } else {
            PermissionGrantHelper helper = new PermissionGrantHelper(context, adminComponent, devicePolicyHelper);
            if (!helper.grantRequiredPermissions(REQUIRED_PERMISSIONS)) {
                text = "Must have expected permissions in manifest for provisioning.";
            } else {
                // Checks the compiled-in library constant, not the installed package, so an app
                // built against an older library fails here on every device.
                if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
                    text = "Must have gmscore sdk version at least 11200000";

                } else {

                    // Runs only on API 26 and only for a profile owner. MATCH_UNINSTALLED_PACKAGES
                    // finds Chrome even when it is not installed for this user, so it can be
                    // enabled and then blocked from uninstall.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && devicePolicyHelper.isProfileOwnerApp()) {
                        try {
                            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo("com.android.chrome",
                                    PackageManager.MATCH_UNINSTALLED_PACKAGES);
                            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                                Log.i("dpcsupport", "Enabling Chrome");
                                this.devicePolicyManager.enableSystemApp(this.adminComponent, "com.android.chrome");
                            }
                            Log.i("dpcsupport", "Prevent uninstall of Chrome");
                            this.devicePolicyManager.setUninstallBlocked(this.adminComponent, "com.android.chrome", true);
                        } catch (PackageManager.NameNotFoundException e) {
                            // A missing Chrome is only logged, and setup continues.
                            Log.w("dpcsupport", "Chrome not found.", e);
                        }
                    }
                    this.enrollerSyncDisabler.disableEnrollerSync();
                    if (this.devicePolicyHelper.isProfileOwnerApp() || this.devicePolicyHelper.isDeviceOwnerApp()) {
                        // Only owners pass an empty list to arcHelper.setPackages; an admin that
                        // is neither owner skips it.
                        this.arcHelper.setPackages(Collections.emptyList());
                    }

                    Log.i("dpcsupport", "Ensuring Play Store has required version.");

                    try {
                        if (!this.versionChecker.isPlayStoreUpToDate()) {
                            // Downloading the Play Store needs device owner on API 23 or later;
                            // the chain resumes through CallbackHolder.
                            if (devicePolicyHelper.isDeviceOwnerApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // 0.05 marks the start of the download, and the chain continues
                                // asynchronously from here.
                                reportProgress(0.05f);
                                Log.i("dpcsupport", "Downloading Play Store.");
                                new PlayStoreDownloader(context, handler).start(new CallbackHolder(this));
                            } else {
                                // Without device owner on API 23 or later, an outdated Play Store
                                // ends provisioning here.
                                reportError(SetupError.PLAY_STORE_OUTDATED);
                            }
                        } else {
                            // When no download is needed, progress jumps to 0.4 and Play Services
                            // is checked right away.
                            reportProgress(0.4f);
                            Log.i("dpcsupport", "Play Store is already up to date.");
                            ensurePlayServices();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("dpcsupport", "Play store not found.", e);
                        reportError(SetupError.PLAY_STORE_NOT_FOUND);
                    }
                    // Every path past the precondition checks returns here, so the shared failure
                    // report below runs only for a failed check.
                    return;
                }
            }

        }
        Log.e("dpcsupport", text);
        reportError(error);
    }

    /**
     * Updating needs an owner. Checkin runs first, then the update; results return through
     * PlayServicesUpdateCallback and ForwardingCallback, which resumes at ensureEnrollerAccountsRemoved.
     */
    final void ensurePlayServices() {
        Log.i("dpcsupport", "Ensuring Play Services has required version.");

        try {
            if (!versionChecker.isPlayServicesUpToDate()) {
                // Same target that PlayServicesVersionChecker computes, recomputed only for the
                // log message.
                int targetVersion = Math.max(11200000, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                Log.i("dpcsupport", new StringBuilder(60).append("Need to update play services. Requested version: ").append(targetVersion).toString());
                if (!devicePolicyHelper.isOwnerApp()) {
                    reportError(SetupError.PLAY_SERVICES_OUTDATED);
                    return;
                }
                // 0.45 is the start of the band that ForwardingCallback rescales update progress
                // into.
                reportProgress(0.45f);

                // The listeners nest: the checkin checker reports to PlayServicesUpdateCallback,
                // which on success starts the updater with ForwardingCallback as its listener,
                // which resumes at ensureEnrollerAccountsRemoved.
                InstallListener outerCallback = new ForwardingCallback(this);

                InstallListener innerCallback = new PlayServicesUpdateCallback(this, outerCallback);

                CheckinStatusChecker checkinChecker = new CheckinStatusChecker(context, handler);
                checkinChecker.ensureCheckin(innerCallback);

            } else {
                // An already current Play Services skips the whole update band and goes straight
                // to 0.7.
                reportProgress(0.7f);

                Log.i("dpcsupport", "Play Services already has required version.");
                ensureEnrollerAccountsRemoved();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play services not found.", e);
            reportError(SetupError.PLAY_SERVICES_NOT_FOUND);
        }

    }

    final void reportProgress(float progress) {
        callback.onProgress(progress);
    }

    final void reportError(SetupError error) {
        callback.onError(error);
    }

    final void ensureEnrollerAccountsRemoved() {
        // Only a device owner removes enroller accounts. Other admins move straight to 0.8 and the
        // authenticator, and a failed removal ends with FAILED_TO_REMOVE_ENROLLER_ACCOUNT.
        if (!devicePolicyHelper.isDeviceOwnerApp()) {
            reportProgress(0.8f);
            enableAuthenticator();
        } else {
            Log.i("dpcsupport", "Removing enroller accounts.");
            EnrollerAccountRemover enrollerRemover = new EnrollerAccountRemover(context);
            if (enrollerRemover.removeEnrollerAccounts()) {
                reportProgress(0.8f);
                enableAuthenticator();
            } else {
                reportError(SetupError.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
            }
        }
    }

    private void enableAuthenticator() {
        if (!provisionAllowed) {
            callback.onSuccess();
        } else {
            Log.i("dpcsupport", "Enabling work account authenticator.");
            // enableAndWait returns null on success, which leads to 1.0 progress and onSuccess.
            // Any other value is the error passed to reportError.
            SetupError error = new WorkAuthenticatorEnabler(context, adminComponent, devicePolicyHelper, accountHelper)
                    .enableAndWait();
            if (error == null) {
                reportProgress(1.0f);
                callback.onSuccess();
            } else {
                reportError(error);
            }
        }
    }

    static void installPlayStore(ProvisioningController provisionController,
                                 InputStream playstoreStream) {
        // Fails fast on a null controller, before any installer is built.
        Objects.requireNonNull(provisionController);

        Log.i("dpcsupport", "Installing Play Store.");

        Context context = provisionController.context;
        ComponentName componentName = provisionController.adminComponent;
        Handler handler = provisionController.handler;
        PlayStoreInstaller installer = new PlayStoreInstaller(context, componentName, handler);
        PlayStoreInstallListener listener = new PlayStoreInstallListener(provisionController);
        // The install result reaches the chain again through PlayStoreInstallListener, which holds
        // this controller.
        installer.install(playstoreStream, listener);

    }
}
