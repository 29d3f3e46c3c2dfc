/*
 * Self-rescheduling Runnable that reports Play Store download progress to the provisioning
 * controller once a second until the downloader is finished.
 */
package com.google.android.apps.work.dpcsupport;

final class DownloadProgressPoller implements Runnable {
    final PlayStoreDownloader downloader;
    final CallbackHolder listener;

    @Override
    public final void run() {
        // Once any ending sets finished, the poller stops posting itself again.
        if (downloader.finished) {
            return;
        }

        // getProgress returns a ratio from 0 upward; for half the bytes, 0.05 + 0.5 * 0.2 reports
        // 0.15.
        float downloadPercentage = PlayStoreDownloader.getProgress(downloader);
        // The download covers the 5% to 25% span of the overall progress.
        listener.environmentSetup.reportProgress(0.05F + downloadPercentage * 0.2F);
        downloader.handler.postDelayed(this, 1000);
    }

    DownloadProgressPoller(PlayStoreDownloader downloader, CallbackHolder listener) {
        this.downloader = downloader;
        this.listener = listener;
    }
}
