/*
 * Adds a managed work account from a token after a fixed order of checks: the token is non-empty,
 * Play Store and Play services are up to date, and the work authenticator exists. Each outcome is
 * reported once to the AccountAddListener stored in a field, either as the added account or as an
 * AddAccountError. The authenticator is only checked through
 * WorkAuthenticatorEnabler.isAuthenticatorEnabled, not enabled here.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import common.AccountAddListener;
import common.AddAccountError;

/**
 * After ensuring that a working environment has been created, add a work account.
 *
 * Checks that Play Store and Play Services are up to date and the Work Authenticator is enabled.
 */
final class WorkAccountAdder {
    private final ComponentName adminComponent;
    private final Context context;
    private final DevicePolicyHelper devicePolicyHelper;
    private AccountAddListener listener;
    private final WorkAccountManager workAccountManager;

    final void addAccount(String token, AccountAddListener listener) {
        // FAILED_PRECONDITION is the error for every failed prerequisite check and for a missing
        // Play Store or Play services package.
        AddAccountError addAccountError = AddAccountError.FAILED_PRECONDITION;
        // Stored before any check so that reportError can reach it.
        this.listener = listener;
        if (TextUtils.isEmpty(token)) {
            Log.e("dpcsupport", "Token may not be empty");
            reportError(AddAccountError.EMPTY_TOKEN);
            return;
        }
        try {
            PlayServicesVersionChecker playVersionChecker = new PlayServicesVersionChecker(context);
            if (!playVersionChecker.isPlayStoreUpToDate()) {
                Log.e("dpcsupport", "Play Store not up to date. Call ensureWorkingEnvironment before adding an account.");
                reportError(addAccountError);
                return;
            } else if (!playVersionChecker.isPlayServicesUpToDate()) {
                Log.e("dpcsupport", "Play Services not up to date. Call ensureWorkingEnvironment before adding an account.");
                reportError(addAccountError);
                return;
            } else {
                if (new WorkAuthenticatorEnabler(context, adminComponent, devicePolicyHelper, workAccountManager)
                        .isAuthenticatorEnabled()) {
                    // Blocks while WorkAccountManager retries, and null means every attempt
                    // failed. An IllegalStateException for an existing work account is not caught
                    // here and reaches the caller.
                    Account addedAccount = this.workAccountManager.addWorkAccount(token);
                    if (addedAccount != null) {
                        Log.i("dpcsupport", "Work account added.");
                        // A successful add passes an empty string as the second listener argument.
                        listener.onAccountAdded(addedAccount, "");
                        return;
                    }
                    reportError(AddAccountError.EXCEPTION_ADDING_ACCOUNT);
                    return;
                }
                Log.e("dpcsupport", "Work account authenticator has not been enabled. Call ensureWorkingEnvironment before adding an account.");
                reportError(addAccountError);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Within this try, only PlayServicesVersionChecker can raise NameNotFoundException, so
            // the error is reported as a failed precondition.
            Log.e("dpcsupport", "Play Store or Play Services not found on device.");
            reportError(addAccountError);
        }
    }

    WorkAccountAdder(Context context, ComponentName adminComponent) {
        WorkAccountManager workAccountManager = new WorkAccountManager(context);
        this.context = context;
        this.adminComponent = adminComponent;
        this.workAccountManager = workAccountManager;
        this.devicePolicyHelper = new DevicePolicyHelper(context);
    }

    /**
     * Relies on addAccount having already set the listener.
     */
    private void reportError(AddAccountError error) {
        listener.onError(error);
    }
}
