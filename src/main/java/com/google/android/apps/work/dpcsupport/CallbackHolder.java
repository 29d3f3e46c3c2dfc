package com.google.android.apps.work.dpcsupport;

/**
 * Holds a reference to an {@link ProvisioningController}.
 */
final class CallbackHolder {
    /**
     * Final, so the reference stays fixed for the holder's lifetime.
     */
    final ProvisioningController environmentSetup;

    CallbackHolder(ProvisioningController environmentSetup) {
        super();
        this.environmentSetup = environmentSetup;
    }
}
