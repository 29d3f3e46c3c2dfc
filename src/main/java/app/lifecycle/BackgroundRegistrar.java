/*
 * Bridges the Google Play services background detector to every DeviceSetupNextListener instance.
 * register attaches at most one shared listener to the detector, guarded by an atomic reference,
 * and only on Ice Cream Sandwich or later with an Application context. When the app moves between
 * foreground and background, the callback walks the registered instances under their shared lock
 * and forwards the new state to those marked background-aware.
 */
package app.lifecycle;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.android.gms.common.util.PlatformVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

@TargetApi(14)
final class BackgroundRegistrar implements BackgroundDetector.BackgroundStateChangeListener {
    /**
     * Holds the one registrar attached to the detector; it stays null until the first successful
     * register call and is never cleared afterwards.
     */
    private static AtomicReference instance;

    static {
        BackgroundRegistrar.instance = new AtomicReference();
    }

    private BackgroundRegistrar() {
        super();
    }

    static void register(final Context context) {
        // Does nothing below API 14 or when the application context is not an Application, because
        // the detector is initialized with an Application.
        if (PlatformVersion.isAtLeastIceCreamSandwich() && context.getApplicationContext() instanceof Application) {
            final Application application = (Application)context.getApplicationContext();
            // Cheap check that skips allocating a registrar once one is installed.
            if (BackgroundRegistrar.instance.get() == null) {
                final BackgroundRegistrar onBackgroundStateChangeListener = new BackgroundRegistrar();
                // Only the first registrar to win the race is attached to the detector
                if (BackgroundRegistrar.instance.compareAndSet(null, onBackgroundStateChangeListener)) {
                    BackgroundDetector.initialize(application);
                    BackgroundDetector.getInstance().addListener(onBackgroundStateChangeListener);
                }
            }
        }
    }

    @Override
    public final void onBackgroundStateChanged(final boolean background) {
        synchronized (DeviceSetupNextListener.LOCK) {
            // Iterates a copy of the values, so the loop never runs over the live map while
            // listeners are notified.
            final Iterator<DeviceSetupNextListener> iterator = (Iterator<DeviceSetupNextListener>)new ArrayList(DeviceSetupNextListener.sInstances.values()).iterator();
            while (iterator.hasNext()) {
                final DeviceSetupNextListener deviceSetupNextListener = iterator.next();
                // Instances whose isBackgroundAware flag is false are skipped.
                if (deviceSetupNextListener.isBackgroundAware.get()) {
                    DeviceSetupNextListener.notifyBackgroundState(deviceSetupNextListener, background);
                }
            }
        }
    }
}
