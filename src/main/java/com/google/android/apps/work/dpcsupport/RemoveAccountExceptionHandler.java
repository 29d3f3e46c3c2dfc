/*
 * Catches an uncaught throwable from the thread that removes accounts and logs it. It then posts a
 * RemoveAccountErrorTask, so the listener gets EXCEPTION_REMOVING_ACCOUNT on the handler's thread
 * rather than on the failing one.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.util.Log;

import removal.RemoveAccountListener;

final class RemoveAccountExceptionHandler implements Thread.UncaughtExceptionHandler {
    final Handler handler;
    final RemoveAccountListener callback;

    RemoveAccountExceptionHandler(Handler handler, RemoveAccountListener accountCallback) {
        this.handler = handler;
        this.callback = accountCallback;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("dpcsupport", "Failed to remove accounts. ", throwable);

        this.handler.post(new RemoveAccountErrorTask(this));
    }
}
