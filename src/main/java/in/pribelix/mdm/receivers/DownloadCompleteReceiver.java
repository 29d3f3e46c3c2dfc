package in.pribelix.mdm.receivers;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.cosu.CatalogDbHelper;
import device.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the APKs that the catalog screen downloads (ApplicationAdapter$ViewHolder.install puts
 * them at {@code <external cache>/<package>.apk}). Other downloads, such as SilentInstaller's, are
 * left to their own receivers. The APK goes through a PackageInstaller session: silent for the
 * device owner, otherwise the installer asks the user, and the status comes back here.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    /** Status of an install session committed by this receiver (sent to this receiver only). */
    static final String ACTION_INSTALL_COMPLETE = "in.pribelix.mdm.INSTALL_COMPLETE";

    /**
     * Flags of the session's status PendingIntent: the installer fills in the status extras, so it
     * must be mutable from API 31.
     */
    public static final int DEFAULT_FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            installDownload(context, downloadId);
        } else if (ACTION_INSTALL_COMPLETE.equals(intent.getAction())) {
            onInstallStatus(context, intent);
        }
    }

    private void installDownload(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return;
        }
        int status;
        String localUri;
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
        } finally {
            cursor.close();
        }

        if (localUri == null || Uri.parse(localUri).getPath() == null) {
            return;
        }
        File file = new File(Uri.parse(localUri).getPath());
        // Only the catalog's downloads land in the external cache directory as .apk files.
        if (!file.getName().endsWith(".apk") || !file.getParentFile().equals(context.getExternalCacheDir())) {
            return;
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Logger.error("Download of " + file.getName() + " failed with status " + status);
            return;
        }

        Logger.debug("Installing downloaded " + file.getName());
        try {
            ParcelFileDescriptor descriptor = downloadManager.openDownloadedFile(downloadId);
            install(context, new FileInputStream(descriptor.getFileDescriptor()), downloadId);
            descriptor.close();
            // The APK is in the session now; removing the download frees <package>.apk for the
            // next install of the same package.
            downloadManager.remove(downloadId);
        } catch (IOException e) {
            Logger.error("Error installing " + file.getName() + ": " + e.getMessage());
        }
    }

    private static void install(Context context, InputStream inputStream, long downloadId) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        OutputStream outputStream = session.openWrite("catalog", 0L, -1L);
        byte[] buffer = new byte[65536];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        session.fsync(outputStream);
        inputStream.close();
        outputStream.close();

        Intent statusIntent = new Intent(context, DownloadCompleteReceiver.class).setAction(ACTION_INSTALL_COMPLETE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, DEFAULT_FLAGS);
        session.commit(pendingIntent.getIntentSender());
        session.close();
    }

    private void onInstallStatus(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // Not device owner: the system installer asks the user to confirm.
                Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmIntent != null) {
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirmIntent);
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                Logger.debug("Catalog application installed: " + packageName);
                // The "applications require installation" notification counts installed apps.
                CatalogDbHelper dbHelper = new CatalogDbHelper(context);
                dbHelper.showInstallNotification();
                dbHelper.close();
                break;
            default:
                Logger.error("Install of " + packageName + " failed: "
                        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                break;
        }
    }
}
