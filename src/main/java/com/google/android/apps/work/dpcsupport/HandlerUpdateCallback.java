package com.google.android.apps.work.dpcsupport;

import android.os.Handler;

import callbacks.SupportCallback;
import results.ErrorDetails;

/**
 * Results are posted to the given handler rather than delivered on the thread that reports them.
 */
final class HandlerUpdateCallback extends SupportCallback {
    final Handler handler;
    final SupportCallback callback;

    HandlerUpdateCallback(Handler handler, SupportCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void onError(ErrorDetails error) {
        handler.post(new FailureCallbackTask(this, error));
    }

    @Override
    public final void onComplete() {
        handler.post(new SuccessCallbackTask(this));
    }
}
