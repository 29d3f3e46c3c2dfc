/*
 * Makes the work authenticator available and waits for it, or only checks that it is there. When
 * this app is owner, enableAndWait first sets enableWorkAccountAdmin in the Google Play services
 * application restrictions. It then asks WorkAccountManager to enable the authenticator and polls
 * isAuthenticatorEnabled until it holds or two minutes pass. isAuthenticatorEnabled looks for the
 * authenticator type com.google.work in AccountManager.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import common.SetupError;

import java.util.concurrent.TimeUnit;

/**
 * Ensures that the Work authenticator is enabled before a work account is added.
 */
final class WorkAuthenticatorEnabler {

    private final ComponentName adminComponent;
    private final Context context;
    private final DevicePolicyHelper devicePolicyHelper;
    private final WorkAccountManager workAccountManager;

    /**
     * 1000 ms between polls.
     */
    static final int POLL_INTERVAL_MS = (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    /**
     * 120000 ms, so the poll loop runs at most about 120 times.
     */
    static final int TIMEOUT_MS = (int) (TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES));

    WorkAuthenticatorEnabler(Context context, ComponentName componentName, DevicePolicyHelper devicePolicyHelper,
            WorkAccountManager workAccountManager) {
        this.context = context;
        this.adminComponent = componentName;
        this.devicePolicyHelper = devicePolicyHelper;
        this.workAccountManager = workAccountManager;
    }

    /**
     * Trigger the Work authenticator to be enabled, wait for the process to complete and poll to
     * ensure that the authenticator has successfully been enabled. Returns {@code null} on success
     * or an error if not.
     */
    final SetupError enableAndWait() {
        if (isAuthenticatorEnabled()) {
            Log.i("dpcsupport", "Work account authenticator is already enabled.");
        }
        if (devicePolicyHelper.isOwnerApp()) {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            Bundle applicationRestrictions =
                    devicePolicyManager.getApplicationRestrictions(adminComponent, "com.google.android.gms");
            // Copying the current restrictions keeps their existing keys, since
            // setApplicationRestrictions replaces the whole bundle for that package.
            Bundle mergedApplicationRestrictions = new Bundle(applicationRestrictions);
            mergedApplicationRestrictions.putBoolean("enableWorkAccountAdmin", true);
            devicePolicyManager.setApplicationRestrictions(adminComponent, "com.google.android.gms",
                    mergedApplicationRestrictions);
        }
        Log.i("dpcsupport", "Enabling work authenticator.");
        // Blocks through up to five enable attempts before polling starts.
        workAccountManager.enableWorkAuthenticator();
        Log.i("dpcsupport", "Ensuring work authenticator is enabled.");
        // The deadline uses uptimeMillis, which does not advance in deep sleep, so the two minutes
        // count only awake time.
        long pollingDeadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
        while (SystemClock.uptimeMillis() < pollingDeadline) {
            if (isAuthenticatorEnabled()) {
                Log.i("dpcsupport", "Work authenticator enabled.");
                return null;
            }
            SystemClock.sleep(POLL_INTERVAL_MS);
        }
        // Reached when the deadline passes without the authenticator appearing; the null returned
        // above means success.
        return SetupError.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
    }

    /**
     * Returns true if the authenticator is enabled.
     */
    final boolean isAuthenticatorEnabled() {
        // The presence of the com.google.work type among registered authenticators is taken to
        // mean the authenticator is enabled.
        for (AuthenticatorDescription authenticatorDescription : AccountManager.get(context)
                .getAuthenticatorTypes()) {
            if ("com.google.work".equals(authenticatorDescription.type)) {
                return true;
            }
        }
        return false;
    }
}
