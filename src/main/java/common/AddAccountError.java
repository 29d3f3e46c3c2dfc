package common;

/**
 * Why adding the work account failed. The names are stored and sent to the server.
 */
public enum AddAccountError {
    FAILED_PRECONDITION,
    EMPTY_TOKEN,
    EXCEPTION_ADDING_ACCOUNT
}
