package com.google.android.apps.work.dpcsupport;

import common.SetupError;

final class SessionTimeoutTask implements Runnable {
    final PlayServicesUpdater2 service;

    SessionTimeoutTask(PlayServicesUpdater2 service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // An attempt fails only if no session id has been seen by the time this runs.
        if (service.sessionIds.isEmpty()) {
            service.fail(SetupError.PLAY_SERVICES_SESSION_NOT_FOUND);
        }
    }
}
