/*
 * Runnable that reports EXCEPTION_REMOVING_ACCOUNT to the listener held by a
 * RemoveAccountExceptionHandler, on the handler thread it is posted to.
 */
package com.google.android.apps.work.dpcsupport;

import common.RemoveAccountError;

final class RemoveAccountErrorTask implements Runnable {
    final RemoveAccountExceptionHandler outer;

    RemoveAccountErrorTask(RemoveAccountExceptionHandler outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.callback.onError(RemoveAccountError.EXCEPTION_REMOVING_ACCOUNT);
    }
}
