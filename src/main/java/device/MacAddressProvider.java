/*
 * Returns the Wi-Fi MAC address as text, starting from a fixed default string. Below Android N it
 * reads WifiManager's connection info. From N on it asks DevicePolicyManager, which needs an admin
 * component. A SecurityException on either path is ignored and the last assigned value is
 * returned.
 */
package device;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public final class MacAddressProvider {

    public static String getMacAddress(Context context, ComponentName adminComponent) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String macAddress = "02:00:00:00:00:00" ;

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
                try {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // A null connection info keeps the default.
                    if (wifiInfo != null)
                        macAddress = wifiInfo.getMacAddress();
                } catch ( SecurityException ignored) {}
        }
        else
        {
            // Without an admin component, the default is returned.
            if ( adminComponent != null )
            {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                try {
                    macAddress = dpm.getWifiMacAddress ( adminComponent ) ;
                } catch ( SecurityException ignored) {}

            }
        }

        return macAddress ;
    }
}
