/*
 * Runnable that calls onSuccess on the listener held by a PostingRemoveAccountCallback, on
 * whichever thread runs the task.
 */
package com.google.android.apps.work.dpcsupport;

final class SuccessCallbackTask implements Runnable {
    final PostingRemoveAccountCallback outer;

    SuccessCallbackTask(PostingRemoveAccountCallback outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.callback.onSuccess();
    }
}
