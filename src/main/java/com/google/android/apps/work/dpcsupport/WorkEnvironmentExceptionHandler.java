package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.util.Log;

import install.InstallListener;

/**
 * Logs an uncaught exception raised while ensuring the working environment and reports
 * {@link common.SetupError#EXCEPTION} to the {@link InstallListener} on the given handler.
 */
final class WorkEnvironmentExceptionHandler implements Thread.UncaughtExceptionHandler {
    final Handler handler;
    final InstallListener listener;

    WorkEnvironmentExceptionHandler(Handler handler, InstallListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // The throwing thread is ending, so failure is posted to the handler rather than reported
        // from here.
        Log.e("dpcsupport", "Failed to ensure working environment. ", e);
        handler.post(new InstallFailureRunnable(this));
    }
}
