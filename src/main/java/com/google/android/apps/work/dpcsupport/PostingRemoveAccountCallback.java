/*
 * Listener wrapper that forwards each success or error to the wrapped RemoveAccountListener by
 * posting a task to the given handler. DpcSupportClient creates that handler on the main looper,
 * so the caller's listener runs there rather than on the worker thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;

import common.RemoveAccountError;
import removal.RemoveAccountListener;

final class PostingRemoveAccountCallback extends RemoveAccountListener {
    final Handler handler;
    final RemoveAccountListener callback;

    PostingRemoveAccountCallback(Handler handler, RemoveAccountListener callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void onError(RemoveAccountError error) {
        // The error object is carried in the task and delivered when the handler runs it.
        handler.post(new FailureCallbackTask(this, error));
    }

    @Override
    public final void onSuccess() {
        handler.post(new SuccessCallbackTask(this));
    }
}
