/*
 * Runnable that passes a stored add-account error to the listener wrapped by
 * PostingAccountCallback, on the handler thread it is posted to.
 */
package com.google.android.apps.work.dpcsupport;

import common.AddAccountError;

final class ErrorCallbackTask implements Runnable {
    final PostingAccountCallback outer;
    final AddAccountError error;

    ErrorCallbackTask(PostingAccountCallback outer, AddAccountError error) {
        this.outer = outer;
        this.error = error;
    }

    @Override
    public final void run() {
        outer.callback.onError(error);
    }
}
