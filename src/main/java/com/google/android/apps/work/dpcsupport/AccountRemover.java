/*
 * Removes every account of type com.google.work from the device, but only once Play Services is
 * found and up to date, and then reports one success or one error to a RemoveAccountListener.
 * removeAccounts stores the listener first because notifyFailure reads it from the field. A
 * missing or outdated Play Services package ends the call with FAILED_PRECONDITION before any
 * account is touched.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import removal.RemoveAccountListener;
import common.RemoveAccountError;

public final class AccountRemover {
    private final Context context;
    private RemoveAccountListener callback;
    private final WorkAccountManager helper;

    AccountRemover(Context context) {
        this.helper = new WorkAccountManager(context);
        this.context = context;
    }

    final void removeAccounts(RemoveAccountListener callback) {
        this.callback = callback;

        PlayServicesVersionChecker checker = new PlayServicesVersionChecker(context);
        try {
            if (!checker.isPlayServicesUpToDate()) {
                Log.e("dpcsupport", "Play Services not up to date."
                        + " Call ensureWorkingEnvironment before removing accounts.");
                notifyFailure(RemoveAccountError.FAILED_PRECONDITION);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play Services not found on device.");
            notifyFailure(RemoveAccountError.FAILED_PRECONDITION);
            return;
        }

        AccountManager accountManager = AccountManager.get(context);
        boolean success = true;
        Account[] accounts = accountManager.getAccountsByType("com.google.work");
        // With no accounts the loop is skipped, success stays true, and the listener still gets
        // onSuccess.
        if (accounts.length != 0) {
            for (Account account : accounts) {
                // Removal goes on through all accounts after one fails. The &= keeps success false
                // once any removeWorkAccount returns false, so a single failure among three
                // accounts still yields EXCEPTION_REMOVING_ACCOUNT.
                success &= helper.removeWorkAccount(account);
            }
        }
        if (success) {
            this.callback.onSuccess();
        } else {
            notifyFailure(RemoveAccountError.EXCEPTION_REMOVING_ACCOUNT);
        }
    }

    private void notifyFailure(RemoveAccountError error) {
        this.callback.onError(error);
    }
}
