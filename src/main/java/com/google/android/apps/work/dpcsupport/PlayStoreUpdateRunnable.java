package com.google.android.apps.work.dpcsupport;

/**
 * A runnable that invokes {@link PlayStoreInstaller#onPlayStoreUpdated} method.
 */
final class PlayStoreUpdateRunnable implements Runnable {
    final PlayStoreInstaller playStoreInstaller;
    final boolean succeeded;

    PlayStoreUpdateRunnable(PlayStoreInstaller playStoreInstaller, boolean succeeded) {
        this.playStoreInstaller = playStoreInstaller;
        this.succeeded = succeeded;
    }

    @Override
    public final void run() {
        // Runs on the installer's handler, where the receiver is unregistered and the listener is
        // told of the outcome.
        PlayStoreInstaller.onPlayStoreUpdated(this.playStoreInstaller, this.succeeded);
    }
}
