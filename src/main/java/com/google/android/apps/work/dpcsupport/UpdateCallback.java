/*
 * Routes one attempt's results into its PlayServicesUpdater. Errors go to retryUpdate, which
 * retries or fails depending on the deadline, and success goes to onUpdateSucceeded.
 */
package com.google.android.apps.work.dpcsupport;

import install.InstallListener;
import common.SetupError;

final class UpdateCallback extends InstallListener {
    final PlayServicesUpdater updater;

    UpdateCallback(PlayServicesUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onProgress(float progress) {
        // Progress skips the finished check and reaches the updater's listener directly.
        this.updater.callback.onProgress(progress);
    }

    @Override
    public final void onError(SetupError error) {
        PlayServicesUpdater.retryUpdate(this.updater, error);
    }

    @Override
    public final void onSuccess() {
        PlayServicesUpdater.onUpdateSucceeded(this.updater);
    }
}
