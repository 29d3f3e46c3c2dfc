/*
 * Catches an uncaught throwable from the thread that adds an account and logs it. It then posts a
 * DelayedAction of kind 0, which reports EXCEPTION_ADDING_ACCOUNT to the stored listener on the
 * handler's thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.util.Log;

import common.AccountAddListener;

final class AddAccountExceptionHandler implements Thread.UncaughtExceptionHandler {
    final Handler handler;
    final AccountAddListener callback;

    AddAccountExceptionHandler(Handler handler, AccountAddListener accountCallback) {
        this.handler = handler;
        this.callback = accountCallback;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("dpcsupport", "Failed to add account. ", throwable);
        this.handler.post(new DelayedAction(this, 0));
    }
}
