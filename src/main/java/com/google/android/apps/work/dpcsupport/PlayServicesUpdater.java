/*
 * Drives a Play Services update with retries and an overall timeout. startUpdate sets a retry
 * deadline, schedules a timeout DelayedAction and launches a PlayServicesUpdateAttempt whose
 * UpdateCallback routes back to the static methods here. Errors before the deadline post a
 * RetryUpdateTask that starts a fresh attempt after the retry interval. The finished flag lets
 * only the first of success, post-deadline error or timeout reach the listener.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import install.InstallListener;
import common.SetupError;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

final class PlayServicesUpdater {
    private final Context context;
    private final Handler handler;
    InstallListener callback;
    /**
     * The overall limit is 20 hours. Errors within 2 minutes of start are retried, with 10 seconds
     * between retries.
     */
    static final long UPDATE_TIMEOUT_MILLIS;
    static final long RETRY_WINDOW_MILLIS;
    static final long RETRY_INTERVAL_MILLIS;

    private long deadline;
    private boolean finished = false;

    static {
        UPDATE_TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(20L, TimeUnit.HOURS);
        RETRY_WINDOW_MILLIS = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.MINUTES);
        RETRY_INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS);
    }

    PlayServicesUpdater(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    final void startUpdate(InstallListener callback) {
        this.callback = callback;

        // uptimeMillis is the same clock Handler.postDelayed uses, so the deadline and the posted
        // retries count time alike.
        this.deadline = SystemClock.uptimeMillis() + RETRY_WINDOW_MILLIS;
        // This timeout is never cancelled, so it always runs; onUpdateTimeout's finished check
        // keeps it silent after an earlier outcome.
        this.handler.postDelayed(new DelayedAction(this, 1), UPDATE_TIMEOUT_MILLIS);

        // With a 2-minute window and 10-second spacing, attempts that fail at once are retried
        // roughly twelve times before an error is reported.
        new PlayServicesUpdateAttempt(this.context, this.handler).start(new UpdateCallback(this));

    }

    // Fails once the retry deadline has passed; before that, a retry is scheduled
    static void retryUpdate(PlayServicesUpdater updater, SetupError error) {
        if (!updater.finished) {
            if (SystemClock.uptimeMillis() > updater.deadline && !updater.finished) {
                updater.finished = true;

                updater.callback.onError(error);
                return;
            }
            Log.i("dpcsupport", "Retrying Play Services update.");
            // A retry always starts another attempt. Only an error seen after the deadline stops
            // the cycle.
            updater.handler.postDelayed(new RetryUpdateTask(updater), RETRY_INTERVAL_MILLIS);
        }
    }

    static void onUpdateSucceeded(PlayServicesUpdater updater) {
        if (!updater.finished) {

            Log.i("dpcsupport", "Play services successfully updated.");
            updater.finished = true;
            updater.callback.onSuccess();
        }
    }

    static void onUpdateTimeout(PlayServicesUpdater updater) {
        SetupError error = SetupError.PLAY_SERVICES_UPDATE_TIMEOUT;

        // Guards against reporting twice when success or a final error already ended the update.
        if (!updater.finished) {
            updater.finished = true;
            updater.callback.onError(error);

        }

    }

    static void startUpdateConnection(PlayServicesUpdater updater) {
        Objects.requireNonNull(updater);
        // Each retry builds a new attempt with a new UpdateCallback bound to the same updater, so
        // all outcomes meet the same finished flag.
        new PlayServicesUpdateAttempt(updater.context, updater.handler).start(new UpdateCallback(updater));

    }
}
