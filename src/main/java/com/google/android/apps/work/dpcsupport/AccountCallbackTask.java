/*
 * Runnable that hands an account-added result to the listener wrapped by a PostingAccountCallback,
 * on the handler thread that callback posts it to.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

final class AccountCallbackTask implements Runnable {
    final PostingAccountCallback outer;
    final Account account;
    final String deviceHint;

    AccountCallbackTask(PostingAccountCallback outer, Account account, String deviceHint) {
        this.outer = outer;
        this.account = account;
        this.deviceHint = deviceHint;
    }

    @Override
    public final void run() {
        outer.callback.onAccountAdded(account, deviceHint);
    }
}
