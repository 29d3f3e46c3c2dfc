/*
 * Waits for checkin by registering a CheckinReceiver and scheduling a CheckinTimeoutTask on the
 * same handler, and whichever runs first calls finish. finish is guarded by the finished flag
 * under the waiter's monitor, so the listener is called once. It unregisters the receiver, then
 * asks CheckinStatusChecker whether an android id now exists to choose between success and an
 * error.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import install.InstallListener;
import common.SetupError;

final class CheckinWaiter {
    final CheckinStatusChecker checkinStatus;
    final InstallListener callback;
    private final Context context;
    private final Handler handler;
    final IntentFilter filter;
    private final long timeoutMillis;
    private BroadcastReceiver receiver;
    /**
     * Set by the first finish call; the path that runs second returns early on it.
     */
    private boolean finished;

    CheckinWaiter(
        CheckinStatusChecker checkinStatus,
        Context context,
        Handler handler,
        IntentFilter filter,
        long timeout,
        InstallListener callback
    ) {
        this.checkinStatus = checkinStatus;
        this.callback = callback;
        this.context = context;
        this.handler = handler;
        this.filter = filter;
        this.timeoutMillis = timeout;
        this.receiver = new CheckinReceiver(this, handler);
        this.finished = false;
    }

    final void start() {
        // Registered as exported so that broadcasts sent from another package can reach the
        // receiver.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        // The timeout task stays scheduled if the broadcast wins; it still runs, but finish
        // returns on the finished flag.
        handler.postDelayed(new CheckinTimeoutTask(this), timeoutMillis);
    }

    /**
     * Calls {@link InstallListener} with complete or error.
     * @param timedOut true if the checkin request timed out.
     */
    static void finish(CheckinWaiter checkin, boolean timedOut) {
        // Locking on the waiter makes the check and set of finished one step for both finish
        // paths.
        synchronized(checkin) {
            if (checkin.finished) {
                return;
            }
            checkin.finished = true;

            if (checkin.receiver != null) {
                checkin.context.unregisterReceiver(checkin.receiver);
                checkin.receiver = null;
            }

            // On timeout the id is checked again, so checkin that completed without a broadcast
            // arriving in time still counts as success.
            if (timedOut) {
                if (checkin.checkinStatus.hasAndroidId()) {
                    Log.w("dpcsupport", "Checkin completed after timeout.");
                    checkin.callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "Timeout waiting for checkin.");
                    checkin.callback.onError(SetupError.CHECKIN_TIMEOUT);
                }
                return;
            }

            // A broadcast alone is not success: the id must also be readable, or a separate error
            // is reported.
            if (checkin.checkinStatus.hasAndroidId()) {
                Log.i("dpcsupport", "Checkin completed successfully.");
                checkin.callback.onSuccess();
            } else {
                Log.e("dpcsupport", "Checkin complete but no android id found.");
                checkin.callback.onError(SetupError.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
            }
        }
    }
}
