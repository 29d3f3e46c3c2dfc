/*
 * Service connection for the Play Store update service that hands the binder to
 * PlayServicesUpdateAttempt.requestUpdate on the owner's handler thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class PlayStoreServiceConnection implements ServiceConnection {
    final PlayServicesUpdateAttempt owner;

    PlayStoreServiceConnection(PlayServicesUpdateAttempt owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The connection itself is passed along so requestUpdate can unbind it after its single
        // request.
        owner.handler.post(new ServiceConnectedTask(this, this, service));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only logged; the attempt is neither failed nor finished here.
        Log.e("dpcsupport", "Service has been disconnected");
    }
}
