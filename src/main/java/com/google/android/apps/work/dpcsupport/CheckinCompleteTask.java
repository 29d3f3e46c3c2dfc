/*
 * Runnable posted by CheckinReceiver that ends the checkin wait through the non-timeout path, on
 * the handler's thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Intent;

final class CheckinCompleteTask implements Runnable {
    final CheckinReceiver receiver;
    final Intent intent;

    CheckinCompleteTask(CheckinReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Passing false routes finish to the broadcast branch, where success still depends on
        // hasAndroidId rather than on the intent.
        CheckinWaiter.finish(receiver.checkin, false);
    }
}
