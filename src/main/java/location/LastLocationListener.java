package location;

import android.content.Context;
import android.location.Location;

import app.devicecontrol.LocationTracker;

import com.google.android.gms.tasks.OnSuccessListener;

import device.Logger;

/**
 * Saves the device's last known location once it arrives. These fixes are stored with flag 2,
 * which the location list shows apart from the tracker's fixes (flag 0).
 */
public final class LastLocationListener implements OnSuccessListener<Location> {
    private final Context context;

    public LastLocationListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(Location location) {
        // The provider has no last location yet, so there is nothing to save.
        if (location == null) {
            Logger.warn("No last location available");
            return;
        }
        LocationTracker.saveLocation(context, location, 2);
    }
}
