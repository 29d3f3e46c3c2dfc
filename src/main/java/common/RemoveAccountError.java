package common;

/**
 * Why removing the work accounts failed.
 */
public enum RemoveAccountError {
    FAILED_PRECONDITION,
    EXCEPTION_REMOVING_ACCOUNT
}
