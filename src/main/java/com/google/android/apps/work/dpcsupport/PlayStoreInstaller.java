package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import install.InstallListener;
import common.SetupError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the Play Store from an APK stream through a {@link PackageInstaller} session and waits
 * for the system broadcast that reports the end of the session, so callers of {@link #install}
 * can be notified.
 *
 * During installation the Verify Apps user restriction is enforced unless it already was.
 */
final class PlayStoreInstaller extends BroadcastReceiver {

    private final ComponentName adminComponent;
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final Handler handler;
    private InstallListener listener;
    private final PackageInstaller packageInstaller;
    /**
     * Holds whether Verify Apps was already enforced before the install. If so, it is left in
     * place afterwards.
     */
    private boolean verifyAppsRestrictionSet;
    private final UserManager userManager;

    PlayStoreInstaller(Context context, ComponentName adminComponent, Handler handler) {
        super();
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;

        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        packageInstaller = context.getPackageManager().getPackageInstaller();
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Assume the given stream contains the Play Store APK and install it.
     */
    final void install(InputStream apkInputStream,
            InstallListener installListener) {
        this.listener = installListener;
        // Registered before the session is committed, so the completion broadcast can't arrive
        // unheard.
        ContextCompat.registerReceiver(context, this, new IntentFilter("PLAY_STORE_UPDATE_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Enforce Verify Apps for the duration of the installation unless it is already enforced.
        Bundle userRestrictions = userManager.getUserRestrictions();
        // The prior state is recorded so that only a restriction added here gets cleared later.
        verifyAppsRestrictionSet = userRestrictions.getBoolean("ensure_verify_apps");
        if (!verifyAppsRestrictionSet) {
            devicePolicyManager.addUserRestriction(adminComponent, "ensure_verify_apps");
        }

        try {
            writeApkToSession(apkInputStream);
        } catch (IOException e) {
            Log.e("dpcsupport", "Failed to install play store apk", e);
            // A write failure means no completion broadcast will come, so the receiver and
            // restriction are undone here before reporting.
            this.context.unregisterReceiver(this);
            if (!this.verifyAppsRestrictionSet) {
                this.devicePolicyManager.clearUserRestriction(adminComponent, "ensure_verify_apps");
            }
            this.listener.onError(SetupError.PLAY_STORE_INSTALL_FAILED);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The work is posted so listener callbacks run on the handler's thread rather than in the
        // broadcast. Only a session that ended in success counts as installed.
        handler.post(new PlayStoreUpdateRunnable(this, intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS));
    }

    private void writeApkToSession(InputStream apkInputStream)
            throws IOException {
        // The package name ties the session to the Play Store.
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.android.vending");
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            OutputStream apkOutputStream =
                    session.openWrite("dpcsupport", 0L, -1L);
            try {
                // Copies the stream in 64 KiB chunks until read returns -1.
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = apkInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    apkOutputStream.write(buffer, 0, read);
                }
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(apkOutputStream);
            } finally {
                apkOutputStream.close();
            }

            // The session id as request code keeps one pending intent per session. The action
            // matches the filter registered in install. The installer fills in the status extras,
            // so the PendingIntent is mutable, and being mutable it names its package.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(this.context, sessionId,
                            new Intent("PLAY_STORE_UPDATE_COMPLETE").setPackage(context.getPackageName()),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(pendingIntent.getIntentSender());
        } catch (IOException e) {
            // A session that was not committed is abandoned, so it does not stay behind.
            session.abandon();
            throw e;
        } finally {
            apkInputStream.close();
            session.close();
        }
    }

    /**
     * Undoes the receiver and restriction the same way the failure path does, then reports
     * success, or the install failure when the session did not succeed.
     */
    static void onPlayStoreUpdated(PlayStoreInstaller playStoreInstaller, boolean succeeded) {
        Log.i("dpcsupport", succeeded ? "Successfully updated Play Store." : "Play Store install failed.");
        playStoreInstaller.context.unregisterReceiver(playStoreInstaller);
        if (!playStoreInstaller.verifyAppsRestrictionSet) {
            playStoreInstaller.devicePolicyManager.clearUserRestriction(playStoreInstaller.adminComponent, "ensure_verify_apps");
        }
        if (succeeded) {
            playStoreInstaller.listener.onSuccess();
        } else {
            playStoreInstaller.listener.onError(SetupError.PLAY_STORE_INSTALL_FAILED);
        }
    }
}
