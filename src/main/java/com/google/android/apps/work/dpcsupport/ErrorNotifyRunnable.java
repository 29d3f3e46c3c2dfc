package com.google.android.apps.work.dpcsupport;

import common.SetupError;

/**
 * A runnable that invokes the
 * {@link install.InstallListener#onError(common.SetupError)}
 * method with the given error.
 */
final class ErrorNotifyRunnable implements Runnable {
    final PostingCallback host;
    final SetupError error;

    ErrorNotifyRunnable(PostingCallback postingCallback, SetupError setupError) {
        this.host = postingCallback;
        this.error = setupError;
    }

    @Override
    public final void run() {
        // Forwards the stored error to the wrapped listener on whatever thread runs this runnable.
        host.delegate.onError(this.error);
    }
}
