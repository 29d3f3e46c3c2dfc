/*
 * Runnable posted by PlayStoreServiceConnection.onServiceConnected so that requestUpdate runs on
 * the update attempt's handler thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectedTask implements Runnable {
    final PlayStoreServiceConnection owner;
    final ServiceConnection connection;
    final IBinder binder;

    ServiceConnectedTask(PlayStoreServiceConnection owner, ServiceConnection connection, IBinder binder) {
        this.owner = owner;
        this.connection = connection;
        this.binder = binder;
    }

    @Override
    public final void run() {
        // owner.owner is the PlayServicesUpdateAttempt behind the connection, and connection is
        // what requestUpdate unbinds.
        PlayServicesUpdateAttempt.requestUpdate(owner.owner, connection, binder);
    }
}
