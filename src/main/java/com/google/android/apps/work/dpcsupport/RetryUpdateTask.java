/*
 * Runnable posted by PlayServicesUpdater.retryUpdate; after the retry interval it starts a new
 * update attempt for the same updater.
 */
package com.google.android.apps.work.dpcsupport;

final class RetryUpdateTask implements Runnable {
    final PlayServicesUpdater updater;

    RetryUpdateTask(PlayServicesUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        PlayServicesUpdater.startUpdateConnection(this.updater);
    }
}
