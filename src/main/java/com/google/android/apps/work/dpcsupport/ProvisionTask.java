/*
 * Runnable that builds a ProvisioningController from the client's context and admin component with
 * the given handler, then starts provisioning with the given listener.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;

import install.InstallListener;

final class ProvisionTask implements Runnable {
    final DpcSupportClient client;
    final Handler handler;
    final InstallListener delegate;

    ProvisionTask(DpcSupportClient client, Handler handler, InstallListener callback) {
        this.client = client;
        this.handler = handler;
        this.delegate = callback;
    }

    @Override
    public final void run() {
        new ProvisioningController(client.context, client.componentName, handler).start(delegate);
    }
}
