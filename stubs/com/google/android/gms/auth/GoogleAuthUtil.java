// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base, not available here).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;

/**
 * Google account operations, done through Android's AccountManager.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Removes the account and returns AccountManager's result: {@link AccountManager#KEY_BOOLEAN_RESULT}
     * tells whether it was removed. Blocks, so it must not run on the main thread.
     */
    public static Bundle removeAccount(Context context, Account account)
            throws GoogleAuthException, IOException {
        AccountManager accountManager = AccountManager.get(context);
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                return accountManager.removeAccount(account, null, null, null).getResult();
            }
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                    accountManager.removeAccount(account, null, null).getResult());
            return result;
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException("Failed to remove account", e);
        }
    }
}
