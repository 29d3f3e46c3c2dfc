/*
 * Owns three broadcast receivers on a single Context. register creates and registers them, and
 * unregister removes each one that is still set. Each field stays null until register runs and
 * goes back to null after unregister, and that null state is how unregister knows what to skip.
 */
package app.devicecontrol;

import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import in.pribelix.mdm.receivers.ApplicationStateReceiver;
import in.pribelix.mdm.receivers.SimStateChangedReceiver;
import in.pribelix.mdm.receivers.UserPresentReceiver;

/**
 * Registers and unregisters the app-level BroadcastReceivers for package changes, SIM state,
 * and user-present events.
 */
public final class ReceiverRegistry {

    private final Context context;
    private ApplicationStateReceiver appStateReceiver;
    private SimStateChangedReceiver simStateReceiver;
    private UserPresentReceiver userPresentReceiver;

    public ReceiverRegistry(Context context) {
        this.context = context;
    }

    public final void register() {
        // Package added and removed broadcasts carry a package: data URI. Without the data scheme
        // the filter would not match them.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addDataScheme("package");
        appStateReceiver = new ApplicationStateReceiver();
        context.registerReceiver(appStateReceiver, packageFilter);
        // Shutdown, quick boot power-off and SIM state changes all go to a single receiver.
        IntentFilter simFilter = new IntentFilter();
        simFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        simFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        simFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        simStateReceiver = new SimStateChangedReceiver();
        // QUICKBOOT_POWEROFF is not a protected system broadcast, so from Android 14 the filter
        // must state whether it is exported.
        ContextCompat.registerReceiver(context, simStateReceiver, simFilter, ContextCompat.RECEIVER_EXPORTED);
        IntentFilter userPresentFilter = new IntentFilter();
        userPresentFilter.addAction("android.intent.action.USER_PRESENT");
        userPresentReceiver = new UserPresentReceiver();
        context.registerReceiver(userPresentReceiver, userPresentFilter);
    }

    /**
     * The null checks make calls before register, or a second call, skip receivers that are not
     * registered. Clearing each field afterward keeps a later unregister from removing them again.
     */
    public final void unregister() {
        if (appStateReceiver != null) {
            context.unregisterReceiver(appStateReceiver);
            appStateReceiver = null;
        }
        if (simStateReceiver != null) {
            context.unregisterReceiver(simStateReceiver);
            simStateReceiver = null;
        }
        if (userPresentReceiver != null) {
            context.unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }
    }
}
