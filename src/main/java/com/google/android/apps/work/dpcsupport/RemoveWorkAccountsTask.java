/*
 * Runnable that removes work accounts through an AccountRemover built on the client's context,
 * passing the caller's listener on to receive the result.
 */
package com.google.android.apps.work.dpcsupport;

import removal.RemoveAccountListener;

final class RemoveWorkAccountsTask implements Runnable {
    final DpcSupportClient client;
    final RemoveAccountListener callback;

    RemoveWorkAccountsTask(DpcSupportClient client, RemoveAccountListener callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Runs on the background thread started by removeAllAndroidForWorkAccounts.
        new AccountRemover(client.context).removeAccounts(callback);
    }
}
