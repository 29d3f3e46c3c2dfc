package com.google.android.apps.work.dpcsupport;

import common.SetupError;

/**
 * A runnable that invokes the
 * {@link install.InstallListener#onError} method with
 * {@link common.SetupError#EXCEPTION} value.
 */
final class InstallFailureRunnable implements Runnable {
    final WorkEnvironmentExceptionHandler exceptionHandler;

    InstallFailureRunnable(WorkEnvironmentExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public final void run() {
        // Runs on the exception handler's Handler, so the listener gets SetupError.EXCEPTION on
        // that handler's thread.
        this.exceptionHandler.listener.onError(SetupError.EXCEPTION);
    }
}
