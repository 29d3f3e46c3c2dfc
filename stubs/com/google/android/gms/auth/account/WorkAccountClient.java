// Stand-in for Google Play services' WorkAccountClient (play-services-auth-base, not available here).
package com.google.android.gms.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Work ("com.google.work") accounts, added and removed through Android's AccountManager, whose
 * authenticator for that type belongs to Play services. The blocking AccountManager calls run on a
 * worker thread; the tasks complete with their results.
 */
public class WorkAccountClient {
    private static final String WORK_ACCOUNT_TYPE = "com.google.work";
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;

    WorkAccountClient(Context context) {
        this.context = context;
    }

    /**
     * Play services turns its work authenticator on by itself; this answers whether Play services
     * is there to do it. Callers see the authenticator among AccountManager's types once it is on.
     */
    public Task<Void> setWorkAuthenticatorEnabled(boolean enabled) {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            return Tasks.forException(new ApiException(
                    new Status(new ConnectionResult(availability), "Google Play services is not available")));
        }
        return Tasks.forResult(null);
    }

    /**
     * Asks the work authenticator to add the account that the token stands for, and gives the
     * account it added.
     */
    public Task<Account> addWorkAccount(final String token) {
        return Tasks.call(EXECUTOR, new Callable<Account>() {
            @Override
            public Account call() throws Exception {
                Bundle options = new Bundle();
                options.putString(AccountManager.KEY_AUTHTOKEN, token);
                Bundle result = AccountManager.get(context)
                        .addAccount(WORK_ACCOUNT_TYPE, null, null, options, null, null, null)
                        .getResult();
                String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                if (name == null) {
                    // The authenticator asked for a screen (KEY_INTENT) or gave no account.
                    throw new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                            "The work account was not added"));
                }
                String type = result.getString(AccountManager.KEY_ACCOUNT_TYPE, WORK_ACCOUNT_TYPE);
                return new Account(name, type);
            }
        });
    }

    public Task<Void> removeWorkAccount(final Account account) {
        return Tasks.call(EXECUTOR, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                AccountManager accountManager = AccountManager.get(context);
                boolean removed;
                if (Build.VERSION.SDK_INT >= 22) {
                    removed = accountManager.removeAccount(account, null, null, null).getResult()
                            .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                } else {
                    removed = accountManager.removeAccount(account, null, null).getResult();
                }
                if (!removed) {
                    throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR,
                            "The work account was not removed"));
                }
                return null;
            }
        });
    }
}
