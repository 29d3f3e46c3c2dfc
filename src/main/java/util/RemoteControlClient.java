/*
 * Checks whether a package is installed at a required version code and, if not, downloads its APK
 * from a URL straight into a PackageInstaller session, all on the calling thread.
 * updateRemoteControlClient stops early when the installed version is enough, when there is no
 * URL, or when the API level or device-owner check fails. An IOException from the download or the
 * session write is logged, not thrown. startRemoteControl runs the same version check, falls into
 * the update path when it fails, and otherwise launches the package with the whole session bundle.
 */
package util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.DevicePolicyUtils;

import device.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Keeps the remote-control client app installed and up to date, and starts it for a remote
 * control session. Both run on the caller's (background) thread.
 */
public final class RemoteControlClient {

    /**
     * When the client is missing or older than versionCode, it is downloaded from downloadUrl and
     * installed silently. Like the catalog's silent installs, this needs a device owner on API 23+.
     */
    public static void updateRemoteControlClient(Context context, String packageName, int versionCode, String downloadUrl) {
        // An up-to-date client never reaches the network.
        if (isClientInstalled(context, packageName, versionCode)) {
            return;
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            Logger.warn("No download URL for remote control client " + packageName);
            return;
        }
        // Build.VERSION_CODES.M is API 23; both checks come before any download, so a device that
        // cannot install never fetches the APK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !DevicePolicyUtils.isDeviceOwner(context)) {
            Logger.warn("Cannot install " + packageName + ", not device owner or sdk level criteria is not met");
            return;
        }
        Logger.debug("Installing remote control client " + packageName + " from " + downloadUrl);
        try {
            // Only IOException is caught here; runtime exceptions from the session or the
            // PendingIntent reach the caller.
            install(context, packageName, downloadUrl);
        } catch (IOException e) {
            Logger.error("Remote control client could not be installed: " + e.getMessage());
        }
    }

    /**
     * Returns 1 when the client is not installed or older than client_version_code (an update is
     * started), otherwise starts the client with the session data as extras and returns 0.
     */
    public static int startRemoteControl(Context context, Bundle data) {
        String packageName = data.getString("client_package_name");
        // A missing key reads as 0, so any installed version passes the version check.
        int versionCode = data.getInt("client_version_code");
        if (!isClientInstalled(context, packageName, versionCode)) {
            updateRemoteControlClient(context, packageName, versionCode, data.getString("client_download_url"));
            return 1;
        }
        // This is null when the package has no launcher activity; 1 is then returned without an
        // update, since the package is already at the required version.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return 1;
        }
        // Every entry of the bundle, client_* keys included, is copied as an extra.
        intent.putExtras(data);
        // Needed because startActivity from a non-activity context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return 0;
    }

    private static boolean isClientInstalled(Context context, String packageName, int versionCode) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // For example, installed 7 and required 7 gives true, while required 8 gives false and
            // starts an update.
            return info.versionCode >= versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void install(Context context, String packageName, String downloadUrl) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        InputStream inputStream = new URL(downloadUrl).openStream();
        // Offset 0 and length -1 write one entry named after the package, of unknown length.
        OutputStream outputStream = session.openWrite(packageName, 0L, -1L);
        byte[] buffer = new byte[65536];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        // fsync flushes the written bytes to the session before close and commit.
        session.fsync(outputStream);
        outputStream.close();
        inputStream.close();
        Intent intent = new Intent("in.pribelix.mdm.REMOTE_CONTROL_CLIENT_INSTALLED").setPackage(context.getPackageName());
        // The installer fills in status extras on the PendingIntent, and from API 31 a mutability
        // flag must be given.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // The session id as request code gives each session its own PendingIntent; commit is
        // asynchronous and its result comes back as a broadcast to this app.
        session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).getIntentSender());
        session.close();
    }
}
