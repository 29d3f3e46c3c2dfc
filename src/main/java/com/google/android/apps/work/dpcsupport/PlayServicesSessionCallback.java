/*
 * Package installer session callback that tracks install sessions for the Play services package in
 * the owner's sessionIds. It forwards their progress to the owner's listener. onCreated runs on
 * the looper the callback was registered with. Finished sessions are handed to the owner's handler
 * as a SessionFinishedTask.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.pm.PackageInstaller;
import android.util.Log;

final class PlayServicesSessionCallback extends PackageInstaller.SessionCallback {
    final PlayServicesUpdateAttempt owner;

    PlayServicesSessionCallback(PlayServicesUpdateAttempt owner) {
        this.owner = owner;
    }

    @Override
    public final void onCreated(int sessionId) {
        // A null session info is skipped, since there is no package name to check.
        PackageInstaller.SessionInfo info = owner.packageInstaller.getSessionInfo(sessionId);
        if (info == null) {
            return;
        }
        // Only sessions installing the Play services package are tracked; other installs are
        // ignored.
        if (!"com.google.android.gms".equals(info.getAppPackageName())) {
            return;
        }
        owner.sessionIds.add(sessionId);
    }

    @Override
    public final void onFinished(int sessionId, boolean success) {
        // Finishes are posted without filtering; SessionFinishedTask checks whether the session is
        // tracked on the handler thread.
        owner.handler.post(new SessionFinishedTask(this, sessionId, success));
    }

    @Override
    public final void onProgressChanged(int sessionId, float progress) {
        // Only tracked Play services sessions report progress to the listener.
        if (owner.sessionIds.contains(sessionId)) {
            Log.i("dpcsupport", new StringBuilder(46).append("Play services update progress: ").append(progress).toString());
            owner.callback.onProgress(progress);
        }
    }

    @Override
    public final void onActiveChanged(int sessionId, boolean active) { }

    @Override
    public final void onBadgingChanged(int sessionId) { }
}
