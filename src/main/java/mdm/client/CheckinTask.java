package mdm.client;

import android.content.Context;
import android.os.AsyncTask;

import device.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import telsatec.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Checks the device in at the enrolment URL its caller built
 * (https://{host}/enroll/profile[?username=..&password=..&PushProtocol=GCM]), on a background
 * thread, and hands the CheckinResult to the callback on the main thread.
 *
 * The request sends the device info (plus "serial" when set) as a JSON object body; since a body
 * cannot go with GET over HttpURLConnection, it is a POST. A 200 reply is
 * {"mdm": "<MDM server URL>", "checkin": "<check-in URL>", "token": "<device token>"} (status 0);
 * 401 or 403 means the credentials were refused (status 2); any other reply is a server error
 * (status 1), and a failed connection a network error (status 3).
 */
public final class CheckinTask extends AsyncTask<Void, Void, CheckinResult> {
    private final String url;
    private final CheckinCallback callback;
    private final Map deviceInfo;
    private String serial;

    public CheckinTask(Context context, String url, CheckinCallback callback, Map deviceInfo) {
        this.url = url;
        this.callback = callback;
        this.deviceInfo = deviceInfo;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    protected CheckinResult doInBackground(Void... params) {
        try {
            JSONObject body = new JSONObject(deviceInfo);
            if (serial != null) {
                body.put("serial", serial);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == 401 || responseCode == 403) {
                Logger.warn("Check-in refused: " + responseCode);
                return new CheckinResult(2);
            }
            if (responseCode != 200) {
                Logger.warn("Check-in returned " + responseCode);
                return new CheckinResult(1);
            }
            InputStream inputStream = connection.getInputStream();
            JSONObject reply = new JSONObject(IoUtils.toString(inputStream, "UTF-8"));
            inputStream.close();
            CheckinResult result = new CheckinResult(0);
            result.mdm = reply.getString("mdm");
            result.checkin = reply.getString("checkin");
            result.token = reply.getString("token");
            return result;
        } catch (JSONException e) {
            Logger.error("Invalid check-in reply: " + e.getMessage());
            return new CheckinResult(1);
        } catch (IOException e) {
            Logger.error("Check-in failed: " + e.getMessage());
            return new CheckinResult(3);
        }
    }

    @Override
    protected void onPostExecute(CheckinResult result) {
        callback.onCheckinResult(result);
    }
}
