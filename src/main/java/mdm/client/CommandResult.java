package mdm.client;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Result of one MDM command, sent back with MdmClient.sendStatus: its errors (none means
 * success) and an optional JSON payload.
 */
public final class CommandResult {
    final ArrayList<String> errors = new ArrayList<>();
    JSONObject json;

    public CommandResult() {
    }

    /**
     * A null error adds nothing, so addError(null) leaves a successful result.
     */
    public void addError(String error) {
        if (error != null) {
            errors.add(error);
        }
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
