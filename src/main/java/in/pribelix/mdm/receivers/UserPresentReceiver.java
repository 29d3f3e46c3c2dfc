package in.pribelix.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.mdm.MdmPreferences;
import app.policy.ComplianceNotifier;

import device.Logger;

/**
 * Told when the user unlocks the device (registered by ReceiverRegistry). On a registered device
 * the compliance state is checked again, and a compliance issue is shown with full-screen
 * priority, since the user is looking at the device now.
 */
public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("User present");
        if (MdmPreferences.isRegistered(context)) {
            ComplianceNotifier.updateNotifications(context, true);
        }
    }
}
