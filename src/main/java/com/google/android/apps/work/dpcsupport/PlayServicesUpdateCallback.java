/*
 * Listener for the checkin step in ensurePlayServices. An error ends provisioning through the
 * controller's reportError. Success starts a PlayServicesUpdater on the controller's context and
 * handler, and that updater reports its outcome to the delegate.
 */
package com.google.android.apps.work.dpcsupport;

import android.util.Log;

import install.InstallListener;
import common.SetupError;

final class PlayServicesUpdateCallback extends InstallListener {
    final ProvisioningController provisioner;
    final InstallListener delegate;

    PlayServicesUpdateCallback(ProvisioningController provisionController, InstallListener callback) {
        this.provisioner = provisionController;
        this.delegate = callback;
    }

    @Override
    public final void onError(SetupError error) {
        provisioner.reportError(error);
    }

    @Override
    public final void onSuccess() {
        Log.i("dpcsupport", "Updating Play Services.");
        new PlayServicesUpdater(provisioner.context, provisioner.handler).startUpdate(delegate);
    }
}
