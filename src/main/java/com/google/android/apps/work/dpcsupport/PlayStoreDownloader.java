/*
 * Drives one Play Store APK download to a single outcome. start compares the installed Play
 * Store's signatures with the known release and debug keys to pick the download source. It then
 * schedules a ten-hour timeout, enqueues the download into external files and starts polling
 * progress. The completion broadcast is posted to handler as a DownloadCompleteTask.
 * handleDownloadResult checks the status, opens the file, verifies its signature and passes the
 * stream to ProvisioningController.installPlayStore.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import common.SetupError;

/**
 * Downloads a Play Store APK that matches the signing key of the installed Play Store, checks it,
 * and hands it to ProvisioningController for install. It is its own receiver for download-complete
 * broadcasts, and finished makes every ending report only once.
 */
final class PlayStoreDownloader extends BroadcastReceiver {
    static final Uri PLAY_STORE_URI = Uri.parse("https://storage.googleapis.com/dpcsupport/play-store.apk");
    static final Uri PLAY_STORE_DEBUG_URI = Uri.parse("https://storage.googleapis.com/dpcsupport/play-store-debug.apk");
    private static final IntentFilter DOWNLOAD_COMPLETE_FILTER = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
    /**
     * Ten hours, 36000000 ms, before DownloadTimeoutTask fails the download.
     */
    static final long DOWNLOAD_TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.HOURS);
    private final Context context;
    final Handler handler;
    private final DownloadManager downloadManager;
    private final PackageManager packageManager;
    /**
     * Boxed so that cleanup can mark the entry removed with null; it stays null until enqueue
     * returns.
     */
    private Long downloadId;
    private File apkFile;
    /**
     * The installed Play Store's matching key, which the downloaded APK must also carry.
     */
    private Signature expectedSignature;
    /**
     * Set by the first ending. DownloadProgressPoller reads it to stop polling, and fail and
     * handleDownloadResult check it.
     */
    boolean finished;
    private CallbackHolder listener;

    PlayStoreDownloader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadManager = manager;
        this.packageManager = context.getPackageManager();
    }

    final void start(CallbackHolder listener) {
        this.listener = listener;
        // Registered before any check can fail, because every fail path calls cleanup, which
        // unregisters this receiver.
        ContextCompat.registerReceiver(context, this, DOWNLOAD_COMPLETE_FILTER, ContextCompat.RECEIVER_EXPORTED);
        Signature[] signatures;
        Uri downloadUri;
        try {
            // GET_SIGNATURES supplies the installed Play Store's signing certificates used to
            // choose the download.
            PackageInfo storeInfo = packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
            signatures = storeInfo.signatures;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e("dpcsupport", "Play Store was not installed", exception);
            fail(SetupError.PLAY_STORE_NOT_FOUND);
            return;
        }

        // The labelled do/while(false) runs once. break loop leaves it with a source chosen, while
        // falling out of the for loop means neither key matched.
        loop:
        do {
            for (Signature signature : signatures) {
                // The first signature equal to either the release key or the debug key decides,
                // and each key has its own download URI.
                if (signature.equals(PlayStoreSignatures.RELEASE)) {
                    downloadUri = PLAY_STORE_URI;
                    expectedSignature = signature;
                    break loop;
                } else if (signature.equals(PlayStoreSignatures.DEBUG)) {
                    downloadUri = PLAY_STORE_DEBUG_URI;
                    expectedSignature = signature;
                    break loop;
                }
            }
            Log.e("dpcsupport", "No matching Play Store signature found.");
            fail(SetupError.PLAY_STORE_SIGNATURE_MISMATCH);
            return;
        } while (false);

        // fail ignores this timeout if the download has already ended.
        handler.postDelayed(new DownloadTimeoutTask(this), DOWNLOAD_TIMEOUT_MILLIS);
        Context applicationContext = context.getApplicationContext();
        File filesDir = applicationContext.getExternalFilesDir(null);
        String cacheDirectory = String.valueOf(filesDir);
        // Builds <external files dir>/dpcsupport_download_cache/play-store.apk; 41 is the length
        // of the fixed suffix and is used to size the builder.
        String cacheFile = new StringBuilder(41 + cacheDirectory.length()).append(cacheDirectory).append("/dpcsupport_download_cache/play-store.apk").toString();
        File storeDownloadFile = new File(cacheFile);
        this.apkFile = storeDownloadFile;
        // The cache folder may not exist yet, so mkdirs creates it before DownloadManager writes
        // the file.
        storeDownloadFile.getParentFile().mkdirs();
        // The download is hidden from the downloads UI and shows no notification.
        DownloadManager.Request request = new DownloadManager.Request(downloadUri).setDestinationUri(Uri.fromFile(this.apkFile)).setVisibleInDownloadsUi(false).setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        downloadId = downloadManager.enqueue(request);

        // The first progress poll runs right away, and each later poll follows a second after the
        // one before.
        handler.post(new DownloadProgressPoller(this, this.listener));
    }

    /**
     * Returns bytes_so_far / total_size for the stored download, or 0 when the total is not
     * positive; for example, 3 MB of 12 MB gives 0.25.
     */
    static float getProgress(PlayStoreDownloader downloader) {
        Objects.requireNonNull(downloader);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloader.downloadId);
        Cursor cursor = null;
        int bytesSoFar;
        int totalBytes;

        try {
            cursor = downloader.downloadManager.query(query);
            cursor.moveToFirst();
            bytesSoFar = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
            totalBytes = cursor.getInt(cursor.getColumnIndex("total_size"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        float progress;

        // DownloadManager reports an unknown total as -1, so a non-positive total yields 0 instead
        // of a negative ratio.
        if (totalBytes <= 0) {
            progress = 0.0F;
        } else {
            // Multiplying by 1.0F first makes the division floating point; integer division would
            // give 0 until the download was complete.
            progress = 1.0F * bytesSoFar / totalBytes;
        }

        // Clamps a negative ratio to 0; the value is not capped at 1.
        if (progress < 0.0F) {
            return 0.0F;
        }

        return progress;
    }

    /**
     * Runs on handler for each completion broadcast. It ignores other downloads, reports a
     * download failure or a signature mismatch, or passes the opened APK to installPlayStore and
     * cleans up.
     */
    static void handleDownloadResult(PlayStoreDownloader downloader, Long downloadId) {
        SetupError error = SetupError.PLAY_STORE_DOWNLOAD_FAILED;

        // Broadcasts for other downloads are ignored. After cleanup the stored id is null, so
        // equals returns false and late broadcasts are dropped as well.
        if (!downloadId.equals(downloader.downloadId)) {
            return;
        }

        Cursor query = null;
        int status;
        int reason;

        try {
            query = downloader.downloadManager.query((new DownloadManager.Query()).setFilterById(downloader.downloadId.longValue()));
            query.moveToFirst();
            status = query.getInt(query.getColumnIndex("status"));
            reason = query.getInt(query.getColumnIndex("reason"));
        } finally {
            if (query != null) {
                query.close();
            }
        }

        // Any status other than successful fails with the generic download error; the reason is
        // only logged.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Log.e("dpcsupport", new StringBuilder(40).append("Download failed with reason ").append(reason).append(".").toString());
            downloader.fail(error);
            return;
        }

        FileInputStream apkFile;

        try {
            // The stream is opened before the signature check and is closed here only on a
            // mismatch; on success it passes to installPlayStore.
            apkFile = new FileInputStream(downloader.apkFile);
            Log.i("dpcsupport", "Completed Play Store download.");
        } catch (IOException exception) {
            Log.e("dpcsupport", "Failed to open play store apk", exception);
            downloader.fail(error);
            return;
        }

        // The archive must be the Play Store package and must carry the same key as the installed
        // Play Store.
        if (!downloader.hasExpectedSignature()) {
            Log.e("dpcsupport", "Downloaded Play Store signature does not match.");
            try {
                apkFile.close();
            } catch (IOException exception) {
                Log.w("dpcsupport", "Failed to close play store apk", exception);
            }
            downloader.fail(SetupError.PLAY_STORE_SIGNATURE_MISMATCH);
            return;
        }

        // If a timeout or failure has already ended the download, nothing more is reported.
        if (downloader.finished) {
            return;
        }

        downloader.finished = true;

        CallbackHolder listener = downloader.listener;
        Objects.requireNonNull(listener);
        Log.i("dpcsupport", "Play Store download complete.");
        ProvisioningController setup = listener.environmentSetup;
        // 0.25 is the top of the download's span (0.05 + 1 * 0.2), so the bar ends where the
        // poller's range stops.
        setup.reportProgress(0.25F);

        ProvisioningController.installPlayStore(setup, apkFile);
        // Once the stream has been handed over, cleanup unregisters the receiver and removes the
        // DownloadManager entry.
        downloader.cleanup();
    }

    /**
     * The first ending wins: it reports the error to the provisioning controller and cleans up,
     * and later calls, such as a timeout after completion, return early. start must have set
     * listener.
     */
    final void fail(SetupError error) {
        if (finished) {
            return;
        }

        finished = true;
        listener.environmentSetup.reportError(error);
        cleanup();
    }

    /**
     * Reads the signatures from the downloaded archive without installing it, and returns true if
     * any of them equals expectedSignature.
     */
    private boolean hasExpectedSignature() {
        PackageInfo info = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        // An unparsable file, a different package name or missing signatures all count as a
        // mismatch.
        if (info == null || !"com.android.vending".equals(info.packageName) || info.signatures == null) {
            return false;
        }
        for (Signature signature : info.signatures) {
            if (expectedSignature != null && expectedSignature.equals(signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both ending paths call this only after setting finished, so it runs once. Nulling downloadId
     * keeps the DownloadManager removal to a single call.
     */
    private void cleanup() {
        Log.i("dpcsupport", "Cleanup Play Store download");
        context.unregisterReceiver(this);

        if (downloadId != null) {
            downloadManager.remove(downloadId);
            downloadId = null;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The registered filter already limits this receiver to download-complete broadcasts, and
        // the work moves to handler.
        handler.post(new DownloadCompleteTask(this, intent));
    }
}
