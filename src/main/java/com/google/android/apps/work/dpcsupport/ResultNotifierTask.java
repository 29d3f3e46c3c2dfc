package com.google.android.apps.work.dpcsupport;

import callbacks.SupportCallback;

final class ResultNotifierTask implements Runnable {
    final DpcSupportClient client;
    final SupportCallback callback;

    ResultNotifierTask(DpcSupportClient client, SupportCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Runs on the background thread started by removeAllAndroidForWorkAccounts.
        new AccountRemover(client.context).removeAccounts(callback);
    }
}
