/*
 * Wraps WorkAccountClient calls that enable the work authenticator and add or remove work
 * accounts, each in a retry loop of up to five attempts. Each attempt starts a Task, waits on it
 * for a bounded time through awaitTask, and then checks isSuccessful. A failed or unfinished
 * attempt sleeps one second before the next. Every method blocks the calling thread for the whole
 * loop, and AccountManager is used only to look for accounts of type com.google.work.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adds and removes accounts of type "com.google.work" and enables the work authenticator using
 * the {@link WorkAccountClient}.
 */
final class WorkAccountManager {

    /**
     * One second, or 1000 ms, between failed attempts.
     */
    private static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1);

    private AccountManager accountManager;
    private final WorkAccountClient workAccountClient;

    WorkAccountManager(Context context) {
        workAccountClient = WorkAccount.getClient(context);
        accountManager = AccountManager.get(context);
    }

    final void enableWorkAuthenticator() {
        // Attempts 0 to 4 each wait up to 5 s, so the worst case is about 5 × (5 + 1) = 30 s. No
        // result is returned, so a failure shows only in the logs.
        for (int attempt = 0; attempt < 5; attempt++) {
            Log.i(
                    "dpcsupport",
                    String.format("Enabling work authenticator, attempt %d", Integer.valueOf(attempt)));
            Task enableTask = workAccountClient.setWorkAuthenticatorEnabled(true);
            awaitTask(enableTask, 5);
            if (enableTask.isSuccessful()) {
                return;
            }
            SystemClock.sleep(RETRY_DELAY_MS);
        }
    }

    /**
     * Attempts to remove a work account. Returns {@code true} on success.
     */
    final boolean removeWorkAccount(Account account) {
        // Same five-attempt pattern as enableWorkAuthenticator, except that failure is returned as
        // false.
        for (int attempt = 0; attempt < 5; attempt++) {
            Log.i(
                    "dpcsupport",
                    String.format(
                            "Removing work account %s, attempt %d", account.name, Integer.valueOf(attempt)));
            Task removeTask = workAccountClient.removeWorkAccount(account);
            awaitTask(removeTask, 5);
            if (removeTask.isSuccessful()) {
                return true;
            }
            SystemClock.sleep(RETRY_DELAY_MS);
        }
        return false;
    }

    /**
     * Adds a work account and returns it, or {@code null} if all attempts fail. Throws an
     * {@link IllegalStateException} if a work account already exists.
     */
    final Account addWorkAccount(String oauthToken) {
        Account[] accountArray = accountManager.getAccountsByType("com.google.work");
        Account managedGooglePlayAccount = null;
        // A null array and an empty array both mean there is no existing work account; otherwise
        // the first entry is taken.
        if (!(accountArray == null || accountArray.length == 0)) {
            managedGooglePlayAccount = accountArray[0];
        }
        if (managedGooglePlayAccount != null) {
            throw new IllegalStateException("Trying to add another Managed Google Play Account");
        }
        // The worst case is five attempts of 20 s each plus a 1 s sleep, about 105 s.
        for (int attempt = 0; attempt < 5; attempt++) {
            Log.i("dpcsupport", String.format("Adding work account, attempt %d", attempt));
            Task addTask = workAccountClient.addWorkAccount(oauthToken);
            awaitTask(addTask, 20);
            if (addTask.isSuccessful()) {
                return (Account) addTask.getResult();
            }
            // An attempt that timed out or failed may still have created the account.
            // AccountManager is therefore checked before retrying, and a found account is returned
            // without another add.
            Account[] accountArray2 = accountManager.getAccountsByType("com.google.work");
            Account addedAccount = accountArray2 == null || accountArray2.length == 0 ? null : accountArray2[0];
            if (addedAccount != null) {
                String valueOf = String.valueOf(addedAccount);
                Log.i("dpcsupport", new StringBuilder(valueOf.length() + 23).append("Work account is found: ").append(valueOf).toString());
                return addedAccount;
            }
            SystemClock.sleep(RETRY_DELAY_MS);
        }
        return null;
    }

    /**
     * Logs and swallows the wait's exceptions. The caller judges the attempt by task.isSuccessful,
     * which is false for a task still running at the timeout.
     */
    private void awaitTask(Task task, int timeoutSecs) {
        try {
            Tasks.await(task, timeoutSecs, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                // Sets the interrupt flag again, since the interrupted wait cleared it.
                Thread.currentThread().interrupt();
            }
            Log.e("dpcsupport", "Attempt failed with ", e);
        }
    }
}
