package com.google.android.apps.work.dpcsupport;

import android.util.Log;

import install.InstallListener;
import common.SetupError;

/**
 * Continues setup after the Play Store step. Errors go to ProvisioningController, and success reports
 * 0.4 progress and moves on to Play services.
 */
final class PlayStoreInstallListener extends InstallListener {
    final ProvisioningController environmentSetup;

    PlayStoreInstallListener(ProvisioningController environmentSetup) {
        super();
        this.environmentSetup = environmentSetup;
    }

    @Override
    public final void onError(SetupError setupError) {
        this.environmentSetup.reportError(setupError);
    }

    @Override
    public final void onSuccess() {
        Log.i("dpcsupport", "Play Store installation complete.");
        this.environmentSetup.reportProgress(0.4f);
        this.environmentSetup.ensurePlayServices();
    }
}
