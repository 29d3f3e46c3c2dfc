/*
 * Adds, updates, lists and removes Wi-Fi networks from JSON payloads through the platform
 * WifiManager, keeping the private SharedPreferences file "mdm.wifi" as its record. For each saved
 * network that file holds the SSID mapped to the platform's network id and SSID + "_json" mapped
 * to the stored payload. saveNetwork builds a WifiConfiguration and adds or updates depending on
 * whether the SSID is recorded; listPayloads reads the "_json" entries back; the removal methods
 * use the recorded id and drop both entries. Wi-Fi is switched on before any add, update or remove
 * call.
 */
package wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import device.Logger;

public final class WifiNetworkManager {

    /**
     * Returns true only when add or update returned an id of 0 or more; a device without Wi-Fi or
     * a payload without "ssid" returns false before anything changes.
     */
    public static boolean saveNetwork(Context context, JSONObject json) {

        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            return false;
        }

        if (!json.has("ssid")) {
            return false;
        }

        WifiConfiguration wifiConf = new WifiConfiguration();
        String ssid = json.optString("ssid");
        // SSID and passwords are wrapped in double quotes, which WifiConfiguration reads as plain
        // text rather than hex, so ssid Office becomes "Office" with the quotes.
        wifiConf.SSID = "\"" + ssid + "\"";
        wifiConf.hiddenSSID = json.optBoolean("hidden_network", false);
        wifiConf.status = WifiConfiguration.Status.ENABLED;

        JSONObject security = json.optJSONObject("security");
        // A security object without "type" is handled as WEP; without a security object the
        // network is open and gets no key.
        String type = security != null ? security.optString("type", "WEP") : null;
        // Only the first WEP key slot is filled, and it is the one used to transmit.
        if ("WEP".equals(type)) {
            wifiConf.wepKeys[0] = "\"" + security.optString("password") + "\"";
            wifiConf.wepTxKeyIndex = 0;
        } else if ("WPA2-Personal".equals(type)) {
            wifiConf.preSharedKey = "\"" + security.optString("password") + "\"";
        } else if ("WPA2-Enterprise".equals(type)) {
            WifiEnterpriseConfig wec = new WifiEnterpriseConfig();
            JSONObject eapObj = security.optJSONObject("eap");
            if (eapObj != null) {

                // EAP settings apply only when "eap" has a "type"; without it the identity is
                // ignored too, since that check is nested inside.
                if (eapObj.has("type")) {
                    String eapType = eapObj.optString("type", "TLS");
                    switch (eapType) {
                        case "TLS":
                            wec.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                            break;
                        case "TTLS":
                            wec.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                            break;
                        case "SIM":
                            wec.setEapMethod(WifiEnterpriseConfig.Eap.SIM);
                            break;
                        case "AKA":
                            wec.setEapMethod(WifiEnterpriseConfig.Eap.AKA);
                            break;
                        case "PEAP":
                            wec.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                            break;
                        case "PWD":
                            wec.setEapMethod(WifiEnterpriseConfig.Eap.PWD);
                            break;
                        default:
                            wec.setEapMethod(WifiEnterpriseConfig.Eap.NONE);
                    }

                    // Inner authentication and the anonymous outer identity are read only for TTLS
                    // and PEAP; an unknown inner type maps to Phase2.NONE, as an unknown EAP type
                    // maps to Eap.NONE.
                    if ("TTLS".equals(eapType) || "PEAP".equals(eapType)) {
                        if (eapObj.has("inner_authentication")) {
                            JSONObject innerAuth = eapObj.optJSONObject("inner_authentication");
                            String innerAuthType = innerAuth.optString("type");
                            switch (innerAuthType) {
                                case "PAP":
                                    wec.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
                                    break;
                                case "MSCHAP":
                                    wec.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
                                    break;
                                case "MSCHAPV2":
                                    wec.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                                    break;
                                case "GTC":
                                    wec.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
                                    break;
                                default:
                                    wec.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
                            }
                            String outerIdentity = innerAuth.optString("outer_identity");
                            wec.setAnonymousIdentity(outerIdentity);
                        }
                    }

                    if (eapObj.has("identity")) {
                        wec.setIdentity(eapObj.optString("identity"));
                    }
                }
            }
            wifiConf.enterpriseConfig = wec;
        } else if (type != null) {
            Logger.error("Network security " + type + " not supported");
        }

        JSONArray list;
        int index;

        // Each list holds bit indexes to set, e.g. [1, 2] sets bits 1 and 2; optInt gives 0 for a
        // non-numeric entry, which sets bit 0. Missing or empty lists leave the BitSet untouched.
        list = json.optJSONArray("allowed_key_management");
        if (list != null && list.length() > 0) {
            for (index = 0; index < list.length(); index++) {
                wifiConf.allowedKeyManagement.set(list.optInt(index) );
            }
        }

        list = json.optJSONArray("allowed_protocols");
        if (list != null && list.length() > 0) {
            for (index = 0; index < list.length(); index++) {
                wifiConf.allowedProtocols.set(list.optInt(index));
            }
        }

        list = json.optJSONArray("allowed_auth_algorithms");
        if (list != null && list.length() > 0) {
            for (index = 0; index < list.length(); index++) {
                wifiConf.allowedAuthAlgorithms.set(list.optInt(index));
            }
        }

        list = json.optJSONArray("allowed_pairwise_ciphers");
        if (list != null && list.length() > 0) {
            for (index = 0; index < list.length(); index++) {
                wifiConf.allowedPairwiseCiphers.set(list.optInt(index));
            }
        }
        list = json.optJSONArray("allowed_group_ciphers");
        if (list != null && list.length() > 0) {
            for (index = 0; index < list.length(); index++) {
                wifiConf.allowedGroupCiphers.set(list.optInt(index));
            }
        }

        WifiManager wifimgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifimgr.setWifiEnabled(true);

        SharedPreferences prefs = context.getSharedPreferences("mdm.wifi", Context.MODE_PRIVATE);

        int result;
        // A recorded SSID reuses its stored id, so the platform updates that network instead of
        // adding a duplicate.
        if (!prefs.contains(ssid)) {
            result = wifimgr.addNetwork(wifiConf);
            Logger.debug("Adding network " + ssid + " returned " + result);
        } else {
            wifiConf.networkId = prefs.getInt(ssid, -1);
            result = wifimgr.updateNetwork(wifiConf);
            Logger.debug("Updating network " + ssid + " returned " + result);
        }

        SharedPreferences.Editor editor = prefs.edit();
        // WifiManager reports failure as -1; enableNetwork with false leaves other networks
        // enabled. On failure both entries are dropped, even for a network saved earlier.
        if (result > -1) {
            wifimgr.enableNetwork(result, false);
            // Remove command and uuid info before storing the payload
            json.remove("command");
            json.remove("uuid");
            // Add network to shared prefs
            editor.putInt(ssid, result);
            // The stored payload is the JSON after those removals, as listPayloads will return it.
            editor.putString(ssid + "_json", json.toString());
            Logger.info("Network " + ssid + " was correctly added/updated");
        } else {
            // Remove network from list if it exists
            editor.remove(ssid);
            editor.remove(ssid + "_json");
            Logger.error("Network " + ssid + " couldn't be added/updated");
        }
        editor.apply();
        return result > -1;
    }

    /**
     * Builds {"payloads": [...]} in the preferences map's iteration order; an entry that fails to
     * parse is logged and skipped, and with nothing saved the list is empty.
     */
    public static JSONObject listPayloads(Context context) {
        JSONArray payloads = new JSONArray();
        SharedPreferences prefs = context.getSharedPreferences("mdm.wifi", Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();

        for (String key : all.keySet()) {
            if (key.endsWith("_json")) {
                try {
                    JSONObject payload = new JSONObject(prefs.getString(key, "{}"));
                    payloads.put(payload);
                } catch (JSONException e) {
                    Logger.error("Could not convert to json for " + key);
                    e.printStackTrace();
                }
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("payloads", payloads);
        } catch (JSONException e) {
            Logger.error("Could not list wifi payloads");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false without touching Wi-Fi when the device lacks it, the SSID is not recorded, or
     * its value is not an int.
     */
    private static boolean removeNetworkBySsid(Context context, String ssid) {

        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("mdm.wifi", Context.MODE_PRIVATE);
        if (!prefs.contains(ssid)) {
            return false;
        }

        int networkId;
        try{
            networkId = prefs.getInt(ssid, -1);
        } catch (ClassCastException ex) {
            return false;
        }

        WifiManager wifimgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifimgr.setWifiEnabled(true);
        // Both entries are dropped even when removal fails, so listPayloads no longer shows that
        // network.
        boolean succeeded = wifimgr.removeNetwork(networkId);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ssid);
        editor.remove(ssid + "_json");
        editor.apply();

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("Network ").append(ssid);

        if (succeeded){
            Logger.info(logMessage.append(" has been correctly removed").toString());
        } else{
            Logger.error(logMessage.append(" could not be removed").toString());
        }

        return succeeded;
    }

    /**
     * Removes each network under its SSID key, skipping payload keys, then clears the whole file
     * so entries left by failed lookups go as well.
     */
    public static void removeAllNetworks(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mdm.wifi", Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key.endsWith("_json")) {
                continue;
            }
            removeNetworkBySsid(context, key);
        }
        prefs.edit().clear().apply();
    }

    /**
     * Uses the payload's "ssid" value and returns false under the same conditions as
     * removeNetworkBySsid.
     */
    public static boolean removeNetwork(Context context, JSONObject json) {

        String ssid = json.optString("ssid");

        if (ssid == null) {
            return false;
        }

        return removeNetworkBySsid(context, ssid);
    }
}
