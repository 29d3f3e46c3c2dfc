/*
 * Gets Play services updated and reports the outcome once to an InstallListener. start registers a
 * session callback. If no Play services install session is already running, it binds to the Play
 * Store's package update service. The connection posts requestUpdate onto handler, which sends one
 * request and then schedules a session timeout. PlayServicesSessionCallback fills sessionIds as
 * sessions appear. The first of fail or onUpdateSuccess sets finished and unregisters the
 * callback, so later results are dropped.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import install.InstallListener;
import updates.UpdateService;
import updates.UpdateServiceStub;
import common.SetupError;

final class PlayServicesUpdateAttempt {
    /**
     * Delay, 30000 ms, before SessionTimeoutTask runs after an update request.
     */
    static final long updateTimeoutMillis = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
    /**
     * Delay, 10000 ms, before ConnectionTimeoutTask runs after the bind attempt.
     */
    private static final long bindTimeoutMillis = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    final PackageInstaller packageInstaller;
    final Handler handler;
    InstallListener callback;
    /**
     * Raw list of boxed ids of Play services install sessions, filled by start and onCreated and
     * emptied by SessionFinishedTask.
     */
    final ArrayList sessionIds;
    private final Context context;
    private final PackageInstaller.SessionCallback sessionCallback;
    /**
     * Set to true by requestUpdate once the update service has connected.
     */
    boolean serviceConnected;
    private boolean finished;

    PlayServicesUpdateAttempt(Context context, Handler handler) {
        super();
        sessionIds = new ArrayList();
        sessionCallback = new PlayServicesSessionCallback(this);
        serviceConnected = false;
        finished = false;
        this.context = context;
        this.handler = handler;

        PackageManager packageManager = context.getPackageManager();
        packageInstaller = packageManager.getPackageInstaller();
    }

    final void start(InstallListener callback) {
        this.callback = callback;
        // Session callbacks run on the main looper; the callback re-posts finishes to handler
        // itself.
        packageInstaller.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));

        // Play services sessions already in progress are adopted, so an update that is running is
        // awaited instead of starting another one.
        for (PackageInstaller.SessionInfo session : packageInstaller.getAllSessions()) {
            if ("com.google.android.gms".equals(session.getAppPackageName())) {
                sessionIds.add(session.getSessionId());
            }
        }

        // With a tracked session there is nothing to request; the outcome arrives through the
        // session callback.
        if (!sessionIds.isEmpty()) {
            return;
        }

        Intent serviceIntent = new Intent("com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE");
        serviceIntent.setPackage("com.android.vending");
        ServiceConnection serviceConnection = new PlayStoreServiceConnection(this);

        // BIND_AUTO_CREATE lets the bind start the service; a false return means no binding was
        // made, and the attempt fails at once.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("dpcsupport", "Unable to connect to service");
            fail(SetupError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }

        handler.postDelayed(new ConnectionTimeoutTask(this), bindTimeoutMillis);
    }

    /**
     * Runs on handler after the service connects. It wraps the binder, sends one unauthenticated
     * update request, unbinds, and then schedules the session timeout.
     */
    static void requestUpdate(PlayServicesUpdateAttempt updater, ServiceConnection connection, IBinder binder) {
        Objects.requireNonNull(updater);
        UpdateService service = UpdateServiceStub.asInterface(binder);
        updater.serviceConnected = true;

        try {
            Bundle request = new Bundle();
            request.putBoolean("unauthenticated", true);
            Bundle result = service.sendRequest(request);

            // A result without the success key counts as a failure to start.
            if (!result.getBoolean("success", false)) {
                Log.e("dpcsupport", "Play services update failed to start.");
                updater.fail(SetupError.PLAY_SERVICES_UPDATE_FAILED_TO_START);
            }
        } catch (Exception exception) {
            Log.e("dpcsupport", "Failure in package update service.", exception);
            updater.fail(SetupError.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
        } finally {
            // The binding is needed only for this one request, so it is released once the
            // request is answered or has failed.
            updater.context.unbindService(connection);
        }

        // This line is also reached after a failed request; any later call into fail returns on
        // finished.
        updater.handler.postDelayed(new SessionTimeoutTask(updater), updateTimeoutMillis);
    }

    /**
     * Idempotent: only the first ending unregisters the session callback and reports. callback
     * must already have been set by start.
     */
    final void fail(SetupError error) {
        if (finished) {
            return;
        }

        finished = true;
        packageInstaller.unregisterSessionCallback(sessionCallback);
        callback.onError(error);
    }

    /**
     * Mirrors fail for the success case and shares its finished flag, so whichever of success or
     * failure comes second is dropped.
     */
    static void onUpdateSuccess(PlayServicesUpdateAttempt updater) {
        if (updater.finished) {
            return;
        }

        Log.i("dpcsupport", "Play services successfully updated.");
        updater.finished = true;
        updater.packageInstaller.unregisterSessionCallback(updater.sessionCallback);
        updater.callback.onSuccess();
    }

}
