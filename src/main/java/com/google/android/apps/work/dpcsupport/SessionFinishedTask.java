/*
 * Runnable that settles a finished install session on the update attempt's handler thread. An
 * untracked session is ignored. A tracked one is removed from sessionIds and turned into success
 * or PLAY_SERVICES_PACKAGE_UPDATE_FAILED.
 */
package com.google.android.apps.work.dpcsupport;

import common.SetupError;

final class SessionFinishedTask implements Runnable {
    final PlayServicesSessionCallback callback;
    final int sessionId;
    final boolean success;

    SessionFinishedTask(PlayServicesSessionCallback callback, int sessionId, boolean success) {
        this.callback = callback;
        this.sessionId = sessionId;
        this.success = success;
    }

    @Override
    public final void run() {
        // Sessions for other packages, or sessions already handled, are not in sessionIds and are
        // skipped.
        if (!callback.owner.sessionIds.contains(sessionId)) {
            return;
        }
        // Remove the boxed session id, not the element at that index.
        callback.owner.sessionIds.remove(Integer.valueOf(sessionId));
        // The first tracked session to finish decides the outcome, since onUpdateSuccess and fail
        // ignore any later one.
        if (success) {
            PlayServicesUpdateAttempt.onUpdateSuccess(callback.owner);
        } else {
            callback.owner.fail(SetupError.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
        }
    }
}
