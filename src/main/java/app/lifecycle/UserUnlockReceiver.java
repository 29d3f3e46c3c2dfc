/*
 * Listens once for the user-unlocked broadcast and tells every DeviceSetupNextListener instance
 * about it. register installs at most one receiver on the caller's context, chosen by
 * compare-and-set on a static reference. On receipt the receiver notifies all instances under
 * their shared lock and then unregisters itself.
 */
package app.lifecycle;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

@TargetApi(24)
final class UserUnlockReceiver extends BroadcastReceiver {
    /**
     * Never reset, so once a receiver has been installed, later register calls do nothing, even
     * after it has unregistered.
     */
    private static AtomicReference instance;
    /**
     * Same context the receiver was registered on, which unregistering it requires.
     */
    private final Context context;

    static {
        UserUnlockReceiver.instance = new AtomicReference();
    }

    public UserUnlockReceiver(final Context context) {
        super();
        this.context = context;
    }

    static void register(final Context context) {
        if (UserUnlockReceiver.instance.get() == null) {
            final UserUnlockReceiver broadcastReceiver = new UserUnlockReceiver(context);
            if (UserUnlockReceiver.instance.compareAndSet(null, broadcastReceiver)) {
                context.registerReceiver(broadcastReceiver, new IntentFilter("android.intent.action.USER_UNLOCKED"));
            }
        }
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        synchronized (DeviceSetupNextListener.LOCK) {
            // Iterates the live map directly, unlike the background path, which copies the values
            // first.
            final Iterator<DeviceSetupNextListener> iterator = DeviceSetupNextListener.sInstances.values().iterator();
            while (iterator.hasNext()) {
                iterator.next().onUserUnlocked();
            }
        }
        // The unlock broadcast is only needed once
        this.context.unregisterReceiver(this);
    }
}
