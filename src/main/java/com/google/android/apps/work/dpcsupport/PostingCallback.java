/*
 * Wraps an InstallListener so progress, error and success are each posted to the handler as a
 * runnable that calls the delegate. The delegate therefore sees them on the handler's thread, in
 * the order they were posted.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;

import install.InstallListener;
import common.SetupError;

final class PostingCallback extends InstallListener {
    final Handler handler;
    final InstallListener delegate;

    PostingCallback(Handler handler, InstallListener resultsCallback) {
        this.handler = handler;
        this.delegate = resultsCallback;
    }

    @Override
    public final void onProgress(float progress) {
        handler.post(new ProgressRunnable(this, progress));
    }

    @Override
    public final void onError(SetupError error) {
        handler.post(new ErrorNotifyRunnable(this, error));
    }

    @Override
    public final void onSuccess() {
        handler.post(new CompletionRunnable(this));
    }
}
