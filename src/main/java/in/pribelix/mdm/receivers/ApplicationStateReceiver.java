package in.pribelix.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.mdm.MdmPreferences;
import app.policy.ComplianceNotifier;

import device.Logger;

/**
 * Told of every package added or removed (registered by ReceiverRegistry). On a registered
 * device the compliance state is applied again, so an app installed while the device is not
 * compliant is hidden like the others.
 */
public class ApplicationStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Application state changed: " + intent.getAction() + " " + intent.getDataString());
        if (MdmPreferences.isRegistered(context)) {
            ComplianceNotifier.updateNotifications(context, false);
        }
    }
}
