/*
 * Runnable scheduled by CheckinWaiter.start that ends the wait through the timeout path once its
 * delay passes.
 */
package com.google.android.apps.work.dpcsupport;

final class CheckinTimeoutTask implements Runnable {
    final CheckinWaiter checkin;

    CheckinTimeoutTask(CheckinWaiter checkin) {
        this.checkin = checkin;
    }

    @Override
    public final void run() {
        CheckinWaiter.finish(checkin, true);
    }
}
