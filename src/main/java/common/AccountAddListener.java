package common;

import android.accounts.Account;

/**
 * Callback for addAndroidForWorkAccount: either the added account or one error.
 */
public abstract class AccountAddListener {

    public AccountAddListener() {
    }

    public abstract void onAccountAdded(Account account, String deviceHint);

    public abstract void onError(AddAccountError error);
}
