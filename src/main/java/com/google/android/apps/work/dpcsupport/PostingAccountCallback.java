/*
 * Wraps an AccountAddListener so each result is posted to a Handler instead of being called
 * directly. The posted AccountCallbackTask or ErrorCallbackTask later calls the wrapped listener
 * on the handler's thread, so results leave the thread that produced them.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.os.Handler;

import common.AccountAddListener;
import common.AddAccountError;

final class PostingAccountCallback extends AccountAddListener {
    final Handler handler;
    final AccountAddListener callback;

    PostingAccountCallback(Handler handler, AccountAddListener resultsCallback) {
        this.handler = handler;
        this.callback = resultsCallback;
    }

    @Override
    public final void onAccountAdded(Account account, String deviceHint) {
        handler.post(new AccountCallbackTask(this, account, deviceHint));
    }

    @Override
    public final void onError(AddAccountError error) {
        handler.post(new ErrorCallbackTask(this, error));
    }
}
