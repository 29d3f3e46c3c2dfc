package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * A bound {@link Service} that exposes a {@link Messenger} backed by an
 * {@link ApplicationRestrictionsHandler}.
 */
public class ManagedConfigurationsProxy extends Service {

    private Messenger messenger;

    @Override
    public final IBinder onBind(Intent intent) {
        // The system calls onCreate before onBind, so the messenger is already set when a client
        // binds.
        return messenger.getBinder();
    }

    @Override
    public final void onCreate() {
        messenger = new Messenger(new ApplicationRestrictionsHandler(getApplicationContext()));
    }
}
