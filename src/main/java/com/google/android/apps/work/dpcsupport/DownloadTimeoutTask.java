/*
 * Runnable that PlayStoreDownloader.start schedules to fail the download with a timeout error
 * after ten hours; fail ignores it if the download has already ended.
 */
package com.google.android.apps.work.dpcsupport;

import common.SetupError;

final class DownloadTimeoutTask implements Runnable {
    final PlayStoreDownloader downloader;

    DownloadTimeoutTask(PlayStoreDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public final void run() {
        downloader.fail(SetupError.PLAY_STORE_DOWNLOAD_TIMEOUT);
    }
}
