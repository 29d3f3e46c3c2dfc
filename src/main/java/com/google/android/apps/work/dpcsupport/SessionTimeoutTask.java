/*
 * Runnable that fails a PlayServicesUpdateAttempt with PLAY_SERVICES_SESSION_NOT_FOUND if, when it
 * runs, the attempt has recorded no session ids.
 */
package com.google.android.apps.work.dpcsupport;

import common.SetupError;

final class SessionTimeoutTask implements Runnable {
    final PlayServicesUpdateAttempt attempt;

    SessionTimeoutTask(PlayServicesUpdateAttempt attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        if (attempt.sessionIds.isEmpty()) {
            attempt.fail(SetupError.PLAY_SERVICES_SESSION_NOT_FOUND);
        }
    }
}
