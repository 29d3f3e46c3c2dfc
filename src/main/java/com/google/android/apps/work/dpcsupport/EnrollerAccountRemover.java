/*
 * Removes Google accounts of type com.google whose names lack an '@', one at a time, on the
 * calling thread. Each removal runs as a RemoveAccountTask and is awaited with a timeout. Before
 * each attempt, device owner status, Google account management and the no_modify_accounts
 * restriction are checked again through DevicePolicyHelper, DevicePolicyManager and UserManager.
 * The method blocks through its retries and sleeps, and it stops at the first account it cannot
 * remove.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Removes enroller Google accounts, i.e. accounts without '@' in the name, from the device.
 */
final class EnrollerAccountRemover {

    /**
     * Ten seconds expressed in milliseconds, which is 10000.
     */
    private static final long RETRY_DELAY_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    /**
     * Package-visible so RemoveAccountTask can pass it to the account removal call.
     */
    final Context context;
    private final DevicePolicyHelper devicePolicyHelper;
    private final DevicePolicyManager devicePolicyManager;
    private final UserManager userManager;

    /**
     * Attempts to remove existing enroller Google accounts. Returns {@code true} on success.
     */
    final boolean removeEnrollerAccounts() {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            // Names with '@' are only logged and kept; all other names count as enroller accounts.
            if (account.name.contains("@")) {
                String valueOf = String.valueOf(account.name);
                Log.w(
                        "dpcsupport",
                        valueOf.length() != 0 ? "Unexpected account on device: ".concat(valueOf)
                                : new String("Unexpected account on device: "));
            } else {
                String valueOf2 = String.valueOf(account.name);
                Log.i(
                        "dpcsupport",
                        valueOf2.length() != 0 ? "Removing enroller account: ".concat(valueOf2)
                                : new String("Removing enroller account: "));
                boolean removed = false;
                // Each account gets up to ten attempts, and the loop ends early once removed turns
                // true. If every attempt fails, each one also sleeps 10 s. A precondition failure
                // therefore costs about 100 s, and repeated timeouts cost about 10 × (30 + 10) =
                // 400 s.
                for (int i = 0; i < 10 && !removed; i++) {
                    // These checks repeat on every attempt, so a condition that clears between
                    // attempts lets a later attempt proceed.
                    if (!devicePolicyHelper.isDeviceOwnerApp()) {
                        Log.e("dpcsupport", "Cannot remove enroller accounts when not device owner.");
                        removed = false;
                    } else if (Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled())
                            .contains("com.google")) {
                        Log.e("dpcsupport", "Cannot remove enroller accounts if Google account management is disabled");
                        removed = false;
                    } else if (this.userManager.hasUserRestriction("no_modify_accounts")) {
                        Log.e("dpcsupport", "Cannot remove enroller accounts disallowed modifying accounts");
                        removed = false;
                    } else {
                        RemoveAccountTask removeAccountTask = new RemoveAccountTask(this);
                        try {
                            // The caller blocks for up to 30 seconds on the background removal and
                            // takes the task's Boolean result.
                            removed = ((Boolean) removeAccountTask.execute(new Account[]{account})
                                    .get(30, TimeUnit.SECONDS)).booleanValue();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that the interrupted wait cleared, so
                            // code further up can still see the interruption.
                            Thread.currentThread().interrupt();
                            Log.e("dpcsupport", "Failed to remove enroller account - thread interrupted", e);
                            removed = false;
                        } catch (ExecutionException e2) {
                            Log.e("dpcsupport", "Failed to remove enroller account - failed", e2);
                            removed = false;
                        } catch (TimeoutException e3) {
                            Log.e("dpcsupport", "Failed to remove enroller account - timed out", e3);
                            // Cancels the task with interruption allowed, so it does not keep
                            // running past the timeout.
                            removeAccountTask.cancel(true);
                            removed = false;
                        }
                    }

                    if (i < 10 && !removed) {
                        // A failed attempt waits RETRY_DELAY_MS before the loop checks again.
                        SystemClock.sleep(RETRY_DELAY_MS);
                    }
                }
                // A single account that could not be removed fails the whole call, and later
                // accounts are not attempted.
                if (!removed) {
                    return false;
                }
            }
        }
        // Also reached when the device has no enroller accounts at all.
        return true;
    }

    EnrollerAccountRemover(Context context) {
        this.context = context;
        this.devicePolicyHelper = new DevicePolicyHelper(context);
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }
}
