package mdm.client;

/**
 * Receives the outcome of a CheckinTask, on the main thread.
 */
public interface CheckinCallback {
    void onCheckinResult(CheckinResult result);
}
