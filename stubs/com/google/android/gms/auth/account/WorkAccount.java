// Stand-in for Google Play services' WorkAccount (play-services-auth-base, not available here).
package com.google.android.gms.auth.account;

import android.content.Context;

/**
 * Entry point to the work account API.
 */
public final class WorkAccount {

    private WorkAccount() {
    }

    public static WorkAccountClient getClient(Context context) {
        return new WorkAccountClient(context);
    }
}
