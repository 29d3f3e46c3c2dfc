package mdm.client;

/**
 * Outcome of a check-in. status is 0 on success, 1 on a server error, 2 when the server refused
 * the credentials and 3 on a network error. mdm, checkin and token are set only on success: the
 * MDM server URL, the check-in URL and the device's token, as MdmClient takes them.
 */
public final class CheckinResult {
    public int status;
    public String mdm;
    public String checkin;
    public String token;

    CheckinResult(int status) {
        this.status = status;
    }
}
