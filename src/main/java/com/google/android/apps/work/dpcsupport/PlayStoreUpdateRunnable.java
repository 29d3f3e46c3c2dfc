package com.google.android.apps.work.dpcsupport;

/**
 * A runnable that invokes {@link PlayStoreInstaller#onPlayStoreUpdated} method.
 */
final class PlayStoreUpdateRunnable implements Runnable {
    final PlayStoreInstaller playStoreInstaller;

    PlayStoreUpdateRunnable(PlayStoreInstaller playStoreInstaller) {
        this.playStoreInstaller = playStoreInstaller;
    }

    @Override
    public final void run() {
        // Runs on the installer's handler, where the receiver is unregistered and the listener is
        // told of success.
        PlayStoreInstaller.onPlayStoreUpdated(this.playStoreInstaller);
    }
}
