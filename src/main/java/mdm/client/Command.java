package mdm.client;

import org.json.JSONObject;

/**
 * One command from the MDM server's queue (wire form in MdmClient): its uuid, its name, text
 * parameters and a JSON payload.
 */
public final class Command {
    private final JSONObject object;
    private final JSONObject params;
    private final JSONObject json;

    Command(JSONObject object) {
        this.object = object;
        JSONObject params = object.optJSONObject("params");
        this.params = params != null ? params : new JSONObject();
        JSONObject json = object.optJSONObject("json");
        this.json = json != null ? json : new JSONObject();
    }

    public String getUuid() {
        return object.isNull("uuid") ? null : object.optString("uuid");
    }

    public String getCommand() {
        return object.isNull("command") ? null : object.optString("command");
    }

    public boolean isCommand(String name) {
        return name.equals(getCommand());
    }

    public boolean hasParam(String name) {
        return params.has(name);
    }

    /**
     * Returns null when the parameter is missing or JSON null.
     */
    public String getParam(String name) {
        return params.isNull(name) ? null : params.optString(name);
    }

    /**
     * The command's payload; an empty object when it has none.
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * The command as the server sent it.
     */
    @Override
    public String toString() {
        return object.toString();
    }
}
