package app.devicecontrol;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Location callback that ignores updates while location saving is paused and otherwise saves
 * every returned location.
 */
final class LocationUpdateCallback extends LocationCallback {
    final LocationTracker owner;

    LocationUpdateCallback(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        // Inside the pause window the whole batch is dropped, and lastLocation keeps its older
        // value.
        if (System.currentTimeMillis() <= LocationTracker.ignoreUntil) {
            return;
        }
        LocationTracker.lastLocation = result.getLastLocation();
        // Every location in the batch is saved with source 0, not only the last one.
        for (Location location : result.getLocations()) {
            LocationTracker.saveLocation(owner.context, location, 0);
        }
    }
}
