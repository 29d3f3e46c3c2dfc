/*
 * Wire format of the MDM ("Libra") server, JSON over HTTPS, UTF-8.
 *
 * {mdm} and {checkin} are the URLs handed out at check-in (no trailing slash). Every request
 * carries the header "X-MDM-TOKEN: <token>" (the token from check-in) and the cookies of the
 * current session (SessionManager). A body is sent with "Content-Type: application/json". A
 * reply with content is one JSON object with HTTP 200; HTTP 204 or an empty body means "nothing".
 * Any other status, or a network failure, throws IllegalStateException.
 *
 *   GET {checkin}/did                  -> {"did": "<device id>"}
 *   GET {checkin}/host?did=<did>       -> {"host": "<XaaS base URL>"}  (null when the device has none)
 *   PUT {checkin}/push-token           <- {"push_token": "<FCM token>"}
 *   PUT {mdm}                          <- {"status": "Idle"}  (no result to report: asks for work)
 *                                      <- {"uuid": "<uuid of the command>",
 *                                          "status": "Acknowledged" | "Error",
 *                                          "errors": ["<text>", ...],
 *                                          "json": {...}}  ("json" only when the result has one)
 *                                      -> the next command:
 *                                         {"uuid": "<uuid>", "command": "<name>",
 *                                          "params": {"<name>": "<text>", ...}, "json": {...}}
 *                                         or 204 when the queue is empty.
 */
package mdm.client;

import android.content.Context;
import android.net.Uri;

import app.session.SessionManager;

import device.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telsatec.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the MDM server: device id, XaaS host, push token and the command queue.
 */
public final class MdmClient {
    private final String mdm;
    private final String checkin;
    private final String token;

    public MdmClient(Context context, String mdm, String checkin, String token) {
        this.mdm = mdm;
        this.checkin = checkin;
        this.token = token;
    }

    public String fetchDid() {
        JSONObject reply = request("GET", checkin + "/did", null);
        return reply != null ? reply.optString("did") : null;
    }

    public String fetchHost(String did) {
        JSONObject reply = request("GET", checkin + "/host?did=" + Uri.encode(did), null);
        return reply != null ? reply.optString("host") : null;
    }

    public void updateRegId(String regId) {
        JSONObject body = new JSONObject();
        try {
            body.put("push_token", regId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request("PUT", checkin + "/push-token", body);
    }

    /**
     * Reports the result of the command with this uuid (or, with a null result, that the device
     * is idle) and returns the next command, or null when the queue is empty.
     */
    public Command sendStatus(CommandResult result, String uuid) {
        JSONObject body = new JSONObject();
        try {
            if (result == null) {
                body.put("status", "Idle");
            } else {
                body.put("uuid", uuid);
                body.put("status", result.errors.isEmpty() ? "Acknowledged" : "Error");
                body.put("errors", new JSONArray(result.errors));
                if (result.json != null) {
                    body.put("json", result.json);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONObject reply = request("PUT", mdm, body);
        if (reply == null || !reply.has("command")) {
            return null;
        }
        return new Command(reply);
    }

    private JSONObject request(String method, String url, JSONObject body) {
        Logger.debug("Request to MDM " + method + " " + url);
        CookieManager cookies = SessionManager.getInstance().getCookieManager();
        try {
            URI uri = URI.create(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-MDM-TOKEN", token);
            for (Map.Entry<String, List<String>> header : cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            cookies.put(uri, connection.getHeaderFields());
            if (responseCode == 204) {
                return null;
            }
            if (responseCode != 200) {
                throw new IllegalStateException(method + " " + url + " returned " + responseCode);
            }
            InputStream inputStream = connection.getInputStream();
            String response = IoUtils.toString(inputStream, "UTF-8");
            inputStream.close();
            if (response.trim().isEmpty()) {
                return null;
            }
            return new JSONObject(response);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(method + " " + url + " failed: " + e.getMessage(), e);
        }
    }
}
