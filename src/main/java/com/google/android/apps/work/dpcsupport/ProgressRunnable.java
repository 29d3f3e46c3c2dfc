package com.google.android.apps.work.dpcsupport;

/**
 * A runnable that invokes the
 * {@link install.InstallListener#onProgress(float)}
 * method with the given progress value.
 */
final class ProgressRunnable implements Runnable {
    final PostingCallback host;
    final float progress;

    ProgressRunnable(PostingCallback host, float progress) {
        this.host = host;
        this.progress = progress;
    }

    @Override
    public final void run() {
        // Forwards the progress captured at posting time to the wrapped listener.
        host.delegate.onProgress(progress);
    }
}
