/*
 * Broadcast receiver that checks each broadcast against the waiter's filter and hands matches to
 * the waiter's handler as a CheckinCompleteTask.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

final class CheckinReceiver extends BroadcastReceiver {
    final CheckinWaiter checkin;
    final Handler handler;

    CheckinReceiver(CheckinWaiter checkin, Handler handler) {
        this.checkin = checkin;
        this.handler = handler;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Re-checks the action against the same filter used at registration, so any other action
        // is dropped.
        if (!checkin.filter.hasAction(intent.getAction())) {
            return;
        }
        // Posting moves the finish work out of onReceive and onto the handler's looper thread.
        handler.post(new CheckinCompleteTask(this, intent));
    }
}
