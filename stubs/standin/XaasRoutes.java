// Stand-in for the XaaS server (messages, config, push token, location and root-check audit),
// which can't be had here. It runs inside StandInServer, whose check-in hands out
// https://HOST/xaas as each device's XaaS host.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The routes XaasClient calls. {H} = https://HOST/xaas, {D} = the device id, which the header
 * X-MDM-TOKEN must repeat (else 401). Answers are JSON objects with HTTP 200; an unknown route or
 * message gets 404. Every PUT and POST answers {"status": "OK"}.
 *
 *   GET  {H}/config/{D}                 -> {"config": the device's config (setConfig)}
 *   PUT  {H}/devices/{D}                <- {"BUNDLEID", "device_token"} or {"os_location_services_enabled",
 *                                          "user_allows_location_sharing"}: merged into deviceState
 *   GET  {H}/messages/device/{D}/*?is_receive=0&is_send=1&limit=N
 *                                       -> {"objects": [{"uuid", "datetime_send", "Message": "{\"title\",\"message\"}"}]},
 *                                          oldest first: with is_receive=0 the messages the device has
 *                                          not acknowledged as received, with 1 those it has; at most N
 *   GET  {H}/messages/device/{D}/{uuid} -> {"objects": [that message]}
 *   PUT  {H}/messages/device/{D}/{uuid} <- the message's state ("datetime_receive", "is_read",
 *                                          "is_delete", ...; "null" = unset): kept as its acknowledgement
 *   POST {H}/locations/{D}              <- one saved location: kept
 *   POST {H}/detections/{D}             <- one root check: kept
 */
public final class XaasRoutes {

    /** What the server keeps for one device id. */
    private static final class Device {
        JSONObject config = defaultConfig();
        final JSONObject state = new JSONObject();
        final Map<String, JSONObject> messages = new LinkedHashMap<>();
        final Map<String, JSONObject> acknowledgements = new HashMap<>();
        final List<JSONObject> locations = new ArrayList<>();
        final List<JSONObject> detections = new ArrayList<>();
    }

    private final Map<String, Device> devices = new HashMap<>();

    /** A device's config until setConfig: messages on, the location and root checks off. */
    private static JSONObject defaultConfig() {
        try {
            return new JSONObject().put("is_jbcheck_enabled", 0).put("is_loc_check_enabled", 0)
                    .put("is_message_enabled", 1).put("force_location_sharing", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Device device(String did) {
        Device device = devices.get(did);
        if (device == null) {
            device = new Device();
            devices.put(did, device);
        }
        return device;
    }

    /** Sends the device a message; returns its uuid. */
    public synchronized String addMessage(String did, String title, String body) {
        String uuid = UUID.randomUUID().toString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            device(did).messages.put(uuid, new JSONObject().put("uuid", uuid)
                    .put("datetime_send", format.format(new Date()))
                    .put("Message", new JSONObject().put("title", title).put("message", body).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return uuid;
    }

    /**
     * Replaces the device's config: the ints "is_jbcheck_enabled", "is_loc_check_enabled",
     * "is_message_enabled" (1 = on) and the boolean "force_location_sharing".
     */
    public synchronized void setConfig(String did, JSONObject config) {
        device(did).config = config;
    }

    /** The fields of all PUT /devices/{D} so far, the latest value of each. */
    public synchronized JSONObject deviceState(String did) {
        try {
            return new JSONObject(device(did).state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last state the device sent for this message, or null. */
    public synchronized JSONObject acknowledgement(String did, String uuid) {
        return device(did).acknowledgements.get(uuid);
    }

    /** The locations the device uploaded, oldest upload first. */
    public synchronized List<JSONObject> locations(String did) {
        return new ArrayList<>(device(did).locations);
    }

    /** The root checks the device uploaded, oldest upload first. */
    public synchronized List<JSONObject> detections(String did) {
        return new ArrayList<>(device(did).detections);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private synchronized void route(HttpExchange exchange) throws IOException, JSONException {
        // "/xaas/config/D" -> ["config", "D"]
        String[] path = exchange.getRequestURI().getPath().substring("/xaas/".length()).split("/");
        String method = exchange.getRequestMethod();
        String did = path[0].equals("messages") && path.length == 4 ? path[2] : path[path.length - 1];
        if (!did.equals(exchange.getRequestHeaders().getFirst("X-MDM-TOKEN"))) {
            StandInServer.reply(exchange, 401, null);
            return;
        }
        Device device = device(did);
        JSONObject ok = new JSONObject().put("status", "OK");
        String route = method + " " + path[0] + "/" + path.length;
        if (route.equals("GET config/2")) {
            StandInServer.reply(exchange, 200, new JSONObject().put("config", device.config));
        } else if (route.equals("PUT devices/2")) {
            JSONObject body = StandInServer.body(exchange);
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.state.put(key, body.get(key));
            }
            StandInServer.reply(exchange, 200, ok);
        } else if (route.equals("GET messages/4") && path[1].equals("device") && path[3].equals("*")) {
            Map<String, String> query = StandInServer.query(exchange);
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
            JSONArray objects = new JSONArray();
            for (JSONObject message : device.messages.values()) {
                boolean received = isReceived(device.acknowledgements.get(message.getString("uuid")));
                if (objects.length() < limit
                        && (!query.containsKey("is_receive") || received == query.get("is_receive").equals("1"))) {
                    objects.put(message);
                }
            }
            StandInServer.reply(exchange, 200, new JSONObject().put("objects", objects));
        } else if (route.equals("GET messages/4") || route.equals("PUT messages/4")) {
            JSONObject message = path[1].equals("device") ? device.messages.get(path[3]) : null;
            if (message == null) {
                StandInServer.reply(exchange, 404, null);
            } else if (method.equals("GET")) {
                StandInServer.reply(exchange, 200, new JSONObject().put("objects", new JSONArray().put(message)));
            } else {
                device.acknowledgements.put(path[3], StandInServer.body(exchange));
                StandInServer.reply(exchange, 200, ok);
            }
        } else if (route.equals("POST locations/2")) {
            device.locations.add(StandInServer.body(exchange));
            StandInServer.reply(exchange, 200, ok);
        } else if (route.equals("POST detections/2")) {
            device.detections.add(StandInServer.body(exchange));
            StandInServer.reply(exchange, 200, ok);
        } else {
            StandInServer.reply(exchange, 404, null);
        }
    }

    private static boolean isReceived(JSONObject acknowledgement) {
        return acknowledgement != null && !acknowledgement.optString("datetime_receive", "null").equals("null");
    }
}
