/*
 * Runnable that fails a PlayServicesUpdateAttempt with PLAY_SERVICES_UPDATE_CONNECTION_FAILED if,
 * when it runs, the attempt has not yet marked its service as connected. Otherwise it does
 * nothing.
 */
package com.google.android.apps.work.dpcsupport;

import android.util.Log;

import common.SetupError;

final class ConnectionTimeoutTask implements Runnable {
    final PlayServicesUpdateAttempt attempt;

    ConnectionTimeoutTask(PlayServicesUpdateAttempt attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        if (!attempt.serviceConnected) {
            Log.e("dpcsupport", "Timed out while connecting to service.");

            attempt.fail(SetupError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
    }
}
