/*
 * Stops syncing for enroller Google accounts by marking each one not syncable for every sync
 * adapter whose account type is com.google. The accounts are gathered first and the adapters
 * walked second, so the work is adapters times accounts. For example, 3 matching adapters and 2
 * enroller accounts give 6 setIsSyncable calls.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.util.Log;

import java.util.ArrayList;

/**
 * When this app is device owner, disables syncing of enroller Google accounts, i.e. accounts of
 * type "com.google" whose name has no '@'. Accounts with an '@' are logged as unexpected and left
 * alone.
 */
public final class EnrollerSyncDisabler {

    private final AccountManager accountManager;
    private final DevicePolicyHelper devicePolicyHelper;

    public final void disableEnrollerSync() {
        // Returns without doing anything unless this app is device owner.
        if (!devicePolicyHelper.isDeviceOwnerApp()) {
            return;
        }
        Account[] accounts = accountManager.getAccountsByType("com.google");
        ArrayList<Account> nonManagedAccounts = new ArrayList<>();
        for (Account account : accounts) {
            if (account.name.contains("@")) {
                String valueOf = String.valueOf(account.name);
                Log.w(
                        "dpcsupport",
                        valueOf.length() != 0 ? "Unexpected account on device: ".concat(valueOf)
                                : new String("Unexpected account on device: "));
            } else {
                nonManagedAccounts.add(account);
            }
        }
        // When there are no enroller accounts, there is no adapter lookup and no log line.
        if (nonManagedAccounts.isEmpty()) {
            return;
        }
        Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");
        for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
            if ("com.google".equals(syncAdapterType.accountType)) {
                for (Account account : nonManagedAccounts) {
                    String str = account.name;
                    String str2 = syncAdapterType.authority;
                    // The initial capacity is the two strings' lengths plus 32, which is the
                    // combined length of the fixed texts "Disabling account " (18) and " from
                    // syncing " (14).
                    Log.i(
                            "dpcsupport",
                            new StringBuilder(String.valueOf(str2).length() + String.valueOf(str).length() + 32)
                                    .append("Disabling account ").append(str).append(" from syncing ").append(str2).toString());
                    // A syncable value of 0 marks the account as not syncable for that authority.
                    ContentResolver
                            .setIsSyncable(account, syncAdapterType.authority, 0);
                }
            }
        }
    }

    public EnrollerSyncDisabler(Context context) {
        // "account" is the value of Context.ACCOUNT_SERVICE, so this call yields the
        // AccountManager.
        this.accountManager = (AccountManager) context.getSystemService("account");
        this.devicePolicyHelper = new DevicePolicyHelper(context);
    }
}
