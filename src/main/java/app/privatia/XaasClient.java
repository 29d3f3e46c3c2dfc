/*
 * Talks to a device-management server over HTTP for one device, using the host and device id kept
 * in the "xaas" shared preferences. fetchConfig writes server feature flags into those
 * preferences, and the sync methods read them back to decide whether to run. Messages are pulled
 * into the local XaasDatabase, their missing bodies are filled in later, and read/delete state is
 * pushed back. Root-check and location rows are queued locally with is_synced 0 and are marked
 * synced only when the server answers with status "OK". Every call goes through request, which
 * returns null on failure, so a row that failed to send stays queued for a later run.
 */
package app.privatia;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import device.Logger;
import telsatec.IoUtils;

public final class XaasClient {
    /**
     * Local queue of messages and audit rows. Every sync method reads pending rows from it and
     * marks them synced here.
     */
    private final XaasDatabase store;
    /**
     * Base URL that every endpoint path is appended to, e.g. host + "/devices/" + deviceId.
     */
    private final String host;
    /**
     * Device id, used both in URL paths and as the X-MDM-TOKEN header value on every request.
     */
    private final String deviceId;
    /**
     * Holds the server config flags and the user's location-sharing choice. The getters read it on
     * each call, so a later fetchConfig takes effect without creating a new client.
     */
    private final SharedPreferences preferences;

    public XaasClient(Context context) throws XaasNotInitializedException {
        preferences = context.getSharedPreferences("xaas", Context.MODE_PRIVATE);
        store = new XaasDatabase(context);
        host = preferences.getString("host", null);
        deviceId = preferences.getString("did", null);
        // Fails fast so no other method needs null checks when building URLs. The literal string
        // "null" counts as unset just like an empty or absent host.
        if (TextUtils.isEmpty(host) || TextUtils.equals(host, "null") ||
                TextUtils.isEmpty(deviceId)) {
            Logger.warn("XAAS is not initialized");
            throw new XaasNotInitializedException();
        }
    }

    public void updateSendLocationPreference(boolean enable) {
        String url = host + "/devices/" + deviceId;

        // The OS flag goes out as a JSON boolean, but the user's choice goes out as a string. For
        // example, enable=true with sharing allowed sends {"os_location_services_enabled": true,
        // "user_allows_location_sharing":"1"}.
        String request = "{\"os_location_services_enabled\": " + enable + "," +
                " \"user_allows_location_sharing\":\"" +
                (isLocationSharingAllowed() ? 1 : 0) + "\"}";
        String response = request(url, "PUT", deviceId, request);

        if (response == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            // is_location_sharing_sent is set only on an "OK" status. A null response, another
            // status or a missing status key (JSONException) leaves it untouched.
            if (status.equals("OK")) {
                SharedPreferences.Editor editor =
                        preferences.edit();
                editor.putBoolean("is_location_sharing_sent", true);
                editor.apply();
            }
        } catch (JSONException e) {
            Logger.error("Error occurred when updating sharing location " +
                    "option: " + e.getMessage());
        }
    }

    public void fetchConfig() {
        SharedPreferences.Editor editor = preferences.edit();
        String url = host + "/config/" + deviceId;

        String response = request(url, "GET", deviceId, null);
        if (response == null) {
            return;
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // Without a "config" object nothing is put, and the apply below commits an empty edit,
            // so the previously stored flags stay.
            if (jsonResponse.has("config")) {
                JSONObject config = jsonResponse.getJSONObject("config");
                // optInt gives 0 for a missing or non-numeric key, so only the value 1 enables a
                // flag and anything else stores false.
                boolean isJbCheckEnabled =
                        config.optInt("is_jbcheck_enabled") == 1;
                editor.putBoolean("is_jbcheck_enabled", isJbCheckEnabled);

                boolean isLocCheckEnabled =
                        config.optInt("is_loc_check_enabled") == 1;
                editor.putBoolean("is_loc_check_enabled", isLocCheckEnabled);

                boolean isMessageEnabled =
                        config.optInt("is_message_enabled") == 1;
                editor.putBoolean("is_message_enabled", isMessageEnabled);

                // Unlike the three integer flags above, this flag is read as a JSON boolean and
                // defaults to false when absent.
                boolean forceLocationSharing =
                        config.optBoolean("force_location_sharing", false);
                editor.putBoolean("force_location_sharing",
                        forceLocationSharing);
            }
        } catch (JSONException e) {
            Logger.error("Error occurred while syncing with XAAS");
            e.printStackTrace();
        }
        // apply also runs after a JSONException. Only the parse and getJSONObject can throw, and
        // they do so before any put, so a parse error leaves the preferences unchanged.
        editor.apply();

    }

    public void fetchMessageDetails() {
        if (!isMessageEnabled()) {
            return;
        }

        // The cursor comes back already on its first row, so the loop checks isAfterLast instead
        // of calling moveToFirst.
        Cursor cursor = store.getMessagesWithoutBody();

        if (null == cursor) {
            return;
        }
        while (!cursor.isAfterLast()) {
            // Column 0 is _id in getMessagesWithoutBody's select list.
            long localId = cursor.getLong(0);
            // The flag is re-read for each row. If it turns off mid-loop, the remaining rows are
            // skipped, but the cursor still advances so the loop ends.
            if (!isMessageEnabled()) {
                cursor.moveToNext();
                continue;
            }

            // Looks up the server's message_id through a second query by local _id.
            String messageId = store.getMessageId(localId);
            String url = host + "/messages/device/" + deviceId + "/" +
                    messageId;
            String response = request(url, "GET", deviceId, null);
            if (response == null) {
                cursor.moveToNext();
                continue;
            }

            try {
                JSONObject obj = new JSONObject(response);
                JSONArray messages = obj.getJSONArray("objects");
                // An empty "objects" array leaves the body null, so the row is selected again on
                // the next run.
                if (messages.length() == 0) {
                    cursor.moveToNext();
                    continue;
                }
                JSONObject message = messages.optJSONObject(0);
                // The "Message" field holds JSON encoded as a string, so it is parsed a second
                // time; its "message" key is the body.
                JSONObject messageDetails =
                        new JSONObject(message.optString("Message"));
                String messageString = messageDetails.optString("message");
                // optString gives "" for a missing key. That makes the body non-null, so the row
                // no longer matches getMessagesWithoutBody, and setMessageBody queues the row for
                // upload again.
                store.setMessageBody(localId, messageString);
            } catch (JSONException e) {
                Logger.error("Error occurred when fetching message detail: " +
                        e.getMessage());
            }

            cursor.moveToNext();
        }

        cursor.close();

    }

    /**
     * Returns how many messages the server sent, or 0 when the request fails, parsing fails or the
     * list is empty.
     */
    public int pullMessages() {
        // Asks for up to 10000 messages in one response. The fixed query string is sent exactly as
        // written.
        String url = host + "/messages/device/" + deviceId + "/" +
                "*?is_receive=0&is_send=1&limit=10000";
        String response = request(url, "GET", deviceId, null);
        if (response == null) {
            return 0;
        }

        JSONObject obj;
        try {
            obj = new JSONObject(response);
        } catch (Exception e) {
            Logger.error("Error occurred when syncing messages: " +
                    e.getMessage());
            return 0;
        }

        try {
            JSONArray messages = obj.getJSONArray("objects");
            if (messages.length() > 0) {
                for (int i = 0; i < messages.length(); ++i) {
                    JSONObject message = messages.getJSONObject(i);
                    String messageId = message.optString("uuid");
                    String sendDate = message.optString("datetime_send");
                    // As in fetchMessageDetails, the "Message" field is a JSON string that holds
                    // the title and body.
                    JSONObject messageDetails =
                            new JSONObject(message.optString("Message"));
                    String titleString = messageDetails.optString("title");
                    String messageString = messageDetails.optString("message");
                    // insertMessage does a plain insert, so each entry becomes a new local row
                    // with is_synced 0, even when its uuid is already stored.
                    long localId =
                            store.insertMessage(messageId, titleString,
                                    sendDate, messageString);
                    // When messages are enabled, each new row's state is uploaded at once.
                    // uploadMessageStates positions and closes the cursor returned by getMessage.
                    if (isMessageEnabled()) {
                        Cursor localMessage =
                                store.getMessage(localId);
                        uploadMessageStates(localMessage);
                    }
                }
                // If an exception hits partway through the loop, the rows inserted before it stay
                // in the database, but the method returns 0.
                return messages.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void syncMessages() {
        if (!isMessageEnabled()) {
            return;
        }
        // Uploads every row with is_synced = 0 and marks each one synced once the server answers
        // "OK".
        uploadMessageStates(store.getUnsyncedMessages());
    }

    public void syncRootState() {
        if (isJailbreakCheckEnabled()) {
            // The root check counts as positive when exec("su") starts a process. An IOException,
            // for example when no su binary can be run, leaves it false.
            boolean canExecuteSuCommand = false;
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("su");
                if (process != null) {
                    canExecuteSuCommand = true;
                }
            } catch (IOException e) {
                canExecuteSuCommand = false;
            } finally {
                if (process != null) {
                    // The started process is destroyed straight away; only the fact that it
                    // started is recorded.
                    process.destroy();
                }
            }

            // jbDetail ends up as "canExecuteSUCommand true" or "canExecuteSUCommand false".
            StringBuilder jbDetail = new StringBuilder();
            jbDetail.append("canExecuteSUCommand ");
            jbDetail.append(canExecuteSuCommand ? "true" : "false");
            jbDetail.append("");

            Cursor cursor = store.getLatestRoot();
            // A new row is inserted only when the table is empty or the result differs from the
            // latest stored one. For example, stored "0" followed by a check giving "1" inserts a
            // row, while "0" again inserts nothing, so repeated identical checks do not pile up.
            if (cursor.getCount() > 0) {
                // Column 1 is jb_result. It is compared as the string "1" or "0", which is what
                // insertRoot stores.
                String result = cursor.getString(1);
                if (!result.equals(canExecuteSuCommand ? "1" : "0")) {
                    store.insertRoot(jbDetail.toString(),
                            canExecuteSuCommand ? "1" : "0");
                }
            } else if (cursor.getCount() == 0) {
                store.insertRoot(jbDetail.toString(),
                        canExecuteSuCommand ? "1" : "0");
            }
            cursor.close();

            // Unsynced root rows come newest first and each is POSTed separately. A row stays
            // unsynced unless the server answers "OK".
            cursor = store.getUnsyncedRoots();
            if (cursor.moveToFirst()) {
                while (true) {
                    // The indices follow getUnsyncedRoots' select list: 0 _id, 1 datetime_check, 3
                    // is_synced, 4 jb_detail, 5 jb_result, 6 local_id. datetime_sync is the
                    // current time in seconds, not the stored column 2.
                    String rawRequest =
                            "{\"detection_id\":\"" +
                                    cursor.getInt(0) + "\"," +
                                    "\"datetime_check\":\"" +
                                    cursor.getString(1) + "\",\"" +
                                    "datetime_sync\":\"" +
                                    System.currentTimeMillis() / 1000 + "\"," +
                                    "\"is_synced\":\"" +
                                    cursor.getInt(3) + "\",\"" + "jb_detail" +
                                    "\":\"" + cursor.getString(4) + "\"," +
                                    "\"jb_result\":\"" +
                                    cursor.getString(5) + "\"," + "\"locale_id" +
                                    "\":\"" +
                                    cursor.getString(6) + "\"}";

                    String url = host + "/detections/" + deviceId;
                    String response = request(url, "POST", deviceId, rawRequest);

                    if (response != null) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            if (status.equals("OK")) {
                                // The row is marked by its local _id, the same value sent as
                                // detection_id.
                                store.markRootSynced(Integer.toString(
                                        cursor.getInt(0)));
                            }
                        } catch (JSONException e) {
                            Logger.error("Error occurred when sending root " +
                                    "state: " + e.getMessage());
                        }
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            cursor.close();
        }
    }

    public void trimLocalData() {
        // Each trim keeps about the newest 1000 rows of its table; the rule differs per table, as
        // set out in XaasDatabase.
        store.trimMessages();
        store.trimAuditLocations();
        store.trimAuditRoots();
    }

    /**
     * Returns true only when the server answers with status "OK"; a failed request, a parse error
     * or any other status gives false.
     */
    public boolean updatePushToken(String token) {
        String url = host + "/devices/" + deviceId;

        String request =
                "{\"BUNDLEID\":\"droid.mdm.message\",\"device_token\":" +
                        "\"" + token + "\"}";
        String response = request(url, "PUT", deviceId, request);
        if (response == null) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            if (status.equals("OK")) {
                return true;
            }
        } catch (JSONException e) {
            Logger.error("Error occurred while updating the push notification" +
                    " token on Xaas");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects the column layout of getMessage and getUnsyncedMessages: 0 _id, 1 message_id, 2
     * receive_date, 3 datetime_read, 4 datetime_delete, 5 is_read, 6 is_deleted. The cursor is
     * closed here, so callers must not use it afterwards.
     */
    private void uploadMessageStates(Cursor cursor) {
        // Needed because getMessage returns a cursor that is not positioned; for the
        // already-positioned cursors this is harmless.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String messageId = cursor.getString(1);
            String dateTimeRecv = cursor.getString(2);
            String dateTimeRead = cursor.getString(3);
            String dateTimeDel = cursor.getString(4);
            int isRead = cursor.getInt(5);
            int isDeleted = cursor.getInt(6);

            String url =
                    host + "/messages/device/" + deviceId + "/" + messageId;

            StringBuilder objectBuilder = new StringBuilder();
            objectBuilder.append("{");
            objectBuilder.append("\"message_id\":\"");
            objectBuilder.append(messageId);
            objectBuilder.append("\",");

            objectBuilder.append("\"datetime_receive\":\"");
            objectBuilder.append(dateTimeRecv);
            objectBuilder.append("\",");

            objectBuilder.append("\"datetime_read\":\"");
            objectBuilder.append(dateTimeRead);
            objectBuilder.append("\",");

            objectBuilder.append("\"datetime_sync\":\"");
            objectBuilder.append(System.currentTimeMillis() / 1000);
            objectBuilder.append("\",");

            objectBuilder.append("\"datetime_delete\":\"");
            objectBuilder.append(dateTimeDel);
            objectBuilder.append("\",");

            // is_read and is_delete are sent as the strings "0" or "1", not as JSON numbers.
            objectBuilder.append("\"is_read\":\"");
            objectBuilder.append(isRead);
            objectBuilder.append("\",");

            objectBuilder.append("\"is_delete\":\"");
            objectBuilder.append(isDeleted);
            objectBuilder.append("\",");

            objectBuilder.append("\"locale_id\":\"");
            // Sends the device locale at upload time, such as "en_US", rather than the local_id
            // stored on the row.
            objectBuilder.append(Locale.getDefault().toString());
            objectBuilder.append("\"");
            objectBuilder.append("}");

            boolean success = false;
            String response =
                    request(url, "PUT", deviceId, objectBuilder.toString());
            if (response != null) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    success = status.equals("OK");
                } catch (JSONException e) {
                    success = false;
                    Logger.error("Error occurred when syncing message: " +
                            e.getMessage());
                }

            }
            if (success) {
                // Marks by message_id, so every local row that shares that id is flagged synced.
                store.markMessageSynced(messageId);
            }

            cursor.moveToNext();

        }
        cursor.close();
    }

    public void syncLocations() {
        if (!isLocationCheckEnabled()) {
            return;
        }
        // Rows come newest first; each one is POSTed on its own, and rows whose upload fails stay
        // unsynced for the next call.
        Cursor cursor = store.getUnsyncedLocations();
        if (cursor.moveToFirst()) {
            while (true) {

                String url = host + "/locations/" + deviceId;
                // The sync time is taken per row, in seconds since the epoch.
                long syncTime = System.currentTimeMillis() / 1000;
                // The indices 0 to 14 follow getUnsyncedLocations' select list; column 2 (stored
                // datetime_sync) and column 3 (is_synced) are not sent.
                int localId = cursor.getInt(0);
                String timestamp = cursor.getString(1);
                String altitude = cursor.getString(4);
                String direction = cursor.getString(5);
                String distance = cursor.getString(6);
                String latitude = cursor.getString(7);
                String longitude = cursor.getString(8);
                String speed = cursor.getString(9);
                String networkType = cursor.getString(10);
                String networkDetail = cursor.getString(11);
                String localIdString = cursor.getString(12);
                double accuracy = cursor.getDouble(13);
                int flag = cursor.getInt(14);

                StringBuilder requestBuilder = new StringBuilder();
                requestBuilder.append("{");
                requestBuilder.append("\"location_id\":\"");
                requestBuilder.append(localId);
                requestBuilder.append("\",");

                requestBuilder.append("\"datetime_check\":\"");
                requestBuilder.append(timestamp);
                requestBuilder.append("\",");

                requestBuilder.append("\"datetime_sync\":\"");
                requestBuilder.append(syncTime);
                requestBuilder.append("\",");

                requestBuilder.append("\"loc_altitude\":\"");
                requestBuilder.append(altitude);
                requestBuilder.append("\",");

                requestBuilder.append("\"loc_direction\":\"");
                requestBuilder.append(direction);
                requestBuilder.append("\",");

                requestBuilder.append("\"loc_distance\":\"");
                requestBuilder.append(distance);
                requestBuilder.append("\",");

                requestBuilder.append("\"loc_latitude\":\"");
                requestBuilder.append(latitude);
                requestBuilder.append("\",");

                requestBuilder.append("\"loc_longitude\":\"");
                requestBuilder.append(longitude);
                requestBuilder.append("\",");

                requestBuilder.append("\"loc_speed\":\"");
                requestBuilder.append(speed);
                requestBuilder.append("\",");

                requestBuilder.append("\"network_type\":");
                // Only network_type and network_detail go through JSONObject.quote, which escapes
                // the text and adds the quotes; the other values are placed between literal quote
                // marks as they are.
                requestBuilder.append(JSONObject.quote(networkType));
                requestBuilder.append(",");

                requestBuilder.append("\"network_detail\":");
                requestBuilder.append(JSONObject.quote(networkDetail));
                requestBuilder.append(",");

                requestBuilder.append("\"local_id\":\"");
                requestBuilder.append(localIdString);
                requestBuilder.append("\",");

                requestBuilder.append("\"accuracy\":\"");
                // The double is written in Java's default form, e.g. 12.5 becomes "12.5".
                requestBuilder.append(accuracy);
                requestBuilder.append("\",");

                requestBuilder.append("\"flag\":\"");
                requestBuilder.append(flag);
                requestBuilder.append("\"");
                requestBuilder.append("}");

                String response =
                        request(url, "POST", deviceId,
                                requestBuilder.toString());

                if (response != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        String status = obj.getString("status");


                        if (status.equals("OK")) {
                            // The row is marked by its local _id, the same value sent as
                            // location_id.
                            store.markLocationSynced(
                                    Integer.toString(cursor.getInt(0)));
                        }
                    } catch (JSONException e) {
                        Logger.error("Error occurred when syncing location: " +
                                e.getMessage());
                    }
                }

                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }

        cursor.close();
    }

    public boolean isLocationSharingAllowed() {
        // Defaults to false until setLocationSharingAllowed stores a choice.
        return preferences.getBoolean("user_allows_location_sharing", false);
    }

    public boolean isLocationCheckEnabled() {
        // This flag and the next three are written by fetchConfig; they default to false before
        // any successful fetch.
        return preferences.getBoolean("is_loc_check_enabled", false);
    }

    public boolean isJailbreakCheckEnabled() {
        return preferences.getBoolean("is_jbcheck_enabled", false);
    }

    public boolean isForceLocationSharing() {
        return preferences.getBoolean("force_location_sharing", false);
    }

    public boolean isMessageEnabled() {
        return preferences.getBoolean("is_message_enabled", false);
    }

    public void setLocationSharingAllowed(boolean enable) {
        preferences.edit().putBoolean("user_allows_location_sharing",
                enable).apply();
    }

    /**
     * Returns the body only for HTTP 200. Any other code or an IOException gives null, which every
     * caller treats as nothing to process. The body is read as UTF-8.
     */
    private String request(String url, String method, String token,
                           String payload) {
        // The full URL and payload are logged before sending; payload is null for GET calls.
        Logger.debug("Request to XAAS " + url + "\n" + payload);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);

            if (token != null) {
                // Every caller passes deviceId here, so each request carries it in X-MDM-TOKEN.
                connection.setRequestProperty("X-MDM-TOKEN", token);
            }

            if (payload != null) {
                // A body is written only when there is a payload; GET calls pass null and send no
                // body or Content-Type.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json");
                byte[] data = payload.getBytes(StandardCharsets.UTF_8);

                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(data);
                outputStream.flush();
                outputStream.close();
            }

            // The response code is read only after any body has been written and closed, because
            // the body can no longer be written once the response is read.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String response =
                        IoUtils.toString(inputStream, "UTF-8");
                inputStream.close();
                return response;
            } else {
                // Any code other than 200, including other 2xx codes, is logged and falls through
                // to the null return.
                Logger.warn(url + " returned " + responseCode);
            }
        } catch (IOException e) {
            Logger.error("Error occurred during connection (url=" + url + ", " +
                    "message=" + e.getMessage() + ").");
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // The connection is released on every path, including after an IOException.
                connection.disconnect();
            }
        }
        return null;
    }
}
