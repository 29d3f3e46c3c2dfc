package com.google.android.apps.work.dpcsupport;

/**
 * Holds a reference to an {@link EnvironmentSetup}.
 */
final class CallbackHolder {
    /**
     * Final, so the reference stays fixed for the holder's lifetime.
     */
    final EnvironmentSetup environmentSetup;

    CallbackHolder(EnvironmentSetup environmentSetup) {
        super();
        this.environmentSetup = environmentSetup;
    }
}
