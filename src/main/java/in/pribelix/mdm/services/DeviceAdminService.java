package in.pribelix.mdm.services;

import app.devicecontrol.LocationTracker;
import app.devicecontrol.ReceiverRegistry;

/**
 * Bound by the system for as long as the app is device or profile owner (once the component is
 * enabled, see NotificationHelper.startAdminService), so the process stays alive. While bound it
 * keeps the system-event receivers registered and tracks the location.
 */
public class DeviceAdminService extends android.app.admin.DeviceAdminService {
    private ReceiverRegistry receiverRegistry;
    private LocationTracker locationTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        receiverRegistry = new ReceiverRegistry(this);
        receiverRegistry.register();
        locationTracker = new LocationTracker(this);
        locationTracker.start();
    }

    @Override
    public void onDestroy() {
        locationTracker.stop();
        receiverRegistry.unregister();
        super.onDestroy();
    }
}
