/*
 * Public entry point that runs each of its three operations on a new HandlerThread and delivers
 * results through a main-looper Handler. Each method builds the main-thread Handler and wraps the
 * caller's listener in a posting wrapper that forwards results through it. It also installs an
 * uncaught-exception handler built from the same Handler and listener. It then starts the thread
 * and posts the operation's task to a Handler on that thread's looper.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import install.InstallListener;
import common.AccountAddListener;
import removal.RemoveAccountListener;

public final class DpcSupportClient {
    final Context context;
    final ComponentName componentName;

    public DpcSupportClient(Context context, ComponentName componentName) {
        // The application context is kept, so the client does not hold a shorter-lived context
        // that was passed in.
        this.context = context.getApplicationContext();
        this.componentName = componentName;
        Log.i("dpcsupport", "Version: 20171023");
    }

    public final void ensureWorkingEnvironment(InstallListener callback) {
        // This main-thread handler goes to both the posting wrapper and the exception handler, so
        // results can be delivered on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("ensureWorkingEnvironment-Handler");
        // Set before start so it is in place for anything thrown on the worker thread.
        thread.setUncaughtExceptionHandler(new WorkEnvironmentExceptionHandler(handler, callback));
        PostingCallback postingCallback = new PostingCallback(handler, callback);
        thread.start();
        // HandlerThread.getLooper waits for the looper of a started thread and gives null for a
        // thread not yet started, so start must come first.
        Handler managementHandler = new Handler(thread.getLooper());
        // ProvisionTask also receives the worker handler, so it can post later steps on the same
        // thread.
        managementHandler.post(new ProvisionTask(this, managementHandler, postingCallback));
    }

    public final void addAndroidForWorkAccount(String token, AccountAddListener callback) {
        // Account operations need the Play services client library constant to reach this minimum.
        // Below it the call throws before any thread is created.
        if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
            throw new RuntimeException("Please update Google Play Services client library to 11.4.0");
        }
        Handler handler = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("addAndroidForWorkAccount-Handler");
        thread.setUncaughtExceptionHandler(new AddAccountExceptionHandler(handler, callback));
        PostingAccountCallback postingCallback = new PostingAccountCallback(handler, callback);
        thread.start();
        Handler managementHandler = new Handler(thread.getLooper());
        managementHandler.post(new AddAccountTask(this, token, postingCallback));
    }

    /**
     * Uses the same threading pattern as the two methods above, with PostingRemoveAccountCallback
     * forwarding results to the main looper.
     */
    public final void removeAllAndroidForWorkAccounts(RemoveAccountListener callback) {
        RemoveAccountListener postingCallback;

        HandlerThread thread;
        Handler managementHandler;

        if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
            throw new RuntimeException("Please update Google Play Services client library to 11.4.0");
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        thread = new HandlerThread("removeAllAndroidForWorkAccounts-Handler");
        thread.setUncaughtExceptionHandler(new RemoveAccountExceptionHandler(mainHandler, callback));
        postingCallback = new PostingRemoveAccountCallback(mainHandler, callback);
        thread.start();
        managementHandler = new Handler(thread.getLooper());
        managementHandler.post(new RemoveWorkAccountsTask(this, postingCallback));
    }
}
