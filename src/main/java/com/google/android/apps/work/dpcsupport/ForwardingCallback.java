/*
 * Feeds Play Services update results back into the provisioning chain; errors go straight to
 * reportError.
 */
package com.google.android.apps.work.dpcsupport;

import install.InstallListener;
import common.SetupError;

final class ForwardingCallback extends InstallListener {
    final ProvisioningController provisioner;

    ForwardingCallback(ProvisioningController provisionController) {
        this.provisioner = provisionController;
    }

    @Override
    public final void onProgress(float progress) {
        // Rescales update progress into the 0.45–0.7 band of overall provisioning. For example,
        // 0.5 becomes 0.45 + 0.125 = 0.575, and 1.0 becomes 0.7.
        provisioner.reportProgress(0.45f + progress * 0.25f);
    }

    @Override
    public final void onError(SetupError error) {
        provisioner.reportError(error);
    }

    @Override
    public final void onSuccess() {
        provisioner.reportProgress(0.7f);
        // Success reports the band's end and continues the chain with enroller account removal.
        provisioner.ensureEnrollerAccountsRemoved();
    }
}
