/*
 * Runnable posted by PlayStoreDownloader.onReceive that passes the broadcast's download id to
 * handleDownloadResult on the downloader's handler thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Intent;

final class DownloadCompleteTask implements Runnable {
    final PlayStoreDownloader downloader;
    final Intent intent;

    DownloadCompleteTask(PlayStoreDownloader downloader, Intent intent) {
        this.downloader = downloader;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // A missing extra becomes -1. The value is boxed to Long, and handleDownloadResult ignores
        // any id that is not the one it enqueued.
        PlayStoreDownloader.handleDownloadResult(downloader, intent.getLongExtra("extra_download_id", -1));
    }
}
