/*
 * Runnable that passes a stored remove-account error to the listener held by a
 * PostingRemoveAccountCallback, on whichever thread runs the task.
 */
package com.google.android.apps.work.dpcsupport;

import common.RemoveAccountError;

final class FailureCallbackTask implements Runnable {
    final PostingRemoveAccountCallback outer;
    final RemoveAccountError error;

    FailureCallbackTask(PostingRemoveAccountCallback outer, RemoveAccountError error) {
        this.outer = outer;
        this.error = error;
    }

    @Override
    public final void run() {
        outer.callback.onError(error);
    }
}
