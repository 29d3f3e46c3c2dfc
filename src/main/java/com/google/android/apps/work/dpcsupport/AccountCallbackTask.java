package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Delivers onAccountAdded on the handler thread that PostingAccountCallback posted it to.
 */
final class AccountCallbackTask implements Runnable {
    final PostingAccountCallback outer;
    final Account account;
    final String string;

    AccountCallbackTask(PostingAccountCallback outer, Account account, String s) {
        this.outer = outer;
        this.account = account;
        this.string = s;
    }

    @Override
    public final void run() {
        outer.callback.onAccountAdded(account, string);
    }
}
