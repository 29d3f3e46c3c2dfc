package com.google.android.apps.work.dpcsupport;

/**
 * A runnable that invokes the
 * {@link install.InstallListener#onSuccess}
 * method.
 */
final class CompletionRunnable implements Runnable {
    final PostingCallback host;

    CompletionRunnable(PostingCallback postingCallback) {
        this.host = postingCallback;
    }

    @Override
    public final void run() {
        // Forwards success to the wrapped listener on whatever thread runs this runnable.
        host.delegate.onSuccess();
    }
}
