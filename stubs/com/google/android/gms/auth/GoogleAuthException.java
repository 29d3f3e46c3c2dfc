// Stand-in for Google Play services' GoogleAuthException (play-services-auth-base, not available here).
package com.google.android.gms.auth;

/**
 * An account operation that the account service refused or could not finish.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
