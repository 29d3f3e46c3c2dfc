/*
 * Runnable that builds a WorkAccountAdder from the client's context and admin component, then adds
 * an account with the stored token and reports to the stored listener.
 */
package com.google.android.apps.work.dpcsupport;

import common.AccountAddListener;

final class AddAccountTask implements Runnable {
    final DpcSupportClient outer;
    final String token;
    final AccountAddListener callback;

    AddAccountTask(DpcSupportClient outer, String token, AccountAddListener callback) {
        this.outer = outer;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {

        new WorkAccountAdder(outer.context, outer.componentName).addAccount(token, callback);
    }
}
