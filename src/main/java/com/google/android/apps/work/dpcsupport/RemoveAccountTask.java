/*
 * Runs a single Google account removal off the caller's thread for EnrollerAccountRemover, which
 * waits on the result with a timeout.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

/**
 * An asynchronous task that removes an enroller account. Returns {@code true} on success.
 */
final class RemoveAccountTask extends AsyncTask {
    final EnrollerAccountRemover enrollerRemover;

    RemoveAccountTask(EnrollerAccountRemover enrollerRemover) {
        this.enrollerRemover = enrollerRemover;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Only the first element of params is used; EnrollerAccountRemover passes a one-element
        // Account array.
        Account account = ((Account[]) params)[0];
        try {
            // The outcome is read from the booleanResult key of the returned Bundle. Auth and I/O
            // failures become FALSE instead of an exception.
            return Boolean.valueOf(
                    GoogleAuthUtil.removeAccount(this.enrollerRemover.context, account).getBoolean(
                            "booleanResult"));
        } catch (GoogleAuthException | IOException e) {
            String str = "Failed to remove enroller account: ";
            String valueOf = String.valueOf(account.name);
            Log.e("dpcsupport", valueOf.length() != 0 ? str.concat(valueOf) : new String(str), e);
            return Boolean.FALSE;
        }
    }
}
