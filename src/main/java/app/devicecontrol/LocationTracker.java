/*
 * Tracks location and saves each fix to the database while device management rules allow it. Every
 * started tracker joins a shared static list, so updateAllTrackers can re-check the policy once
 * and turn all of them on or off. The callback sets the static lastLocation and calls saveLocation
 * for each fix, unless the time is before ignoreUntil. Each instance keeps its own client,
 * callback and active flag.
 */
package app.devicecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.mdm.MdmPreferences;
import app.privatia.XaasNotInitializedException;
import app.privatia.XaasClient;
import app.privatia.XaasDatabase;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import device.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subscribes to the FusedLocationProviderClient when location tracking is allowed and saves
 * resulting locations. Trackers are globally registered so a single call to
 * {@link #updateAllTrackers(Context)} can enable or disable them all.
 */
public final class LocationTracker {

    /**
     * Holds the trackers between start and stop. This is the set that updateAllTrackers updates.
     */
    private static final ArrayList trackers = new ArrayList();
    static Location lastLocation = null;
    /**
     * A wall-clock time in milliseconds. Callback results that arrive at or before this time are
     * dropped without being saved.
     */
    static long ignoreUntil = 0L;

    final Context context;
    private FusedLocationProviderClient locationClient;
    private boolean updatesActive = false;
    private LocationCallback callback;

    public LocationTracker(Context context) {
        this.callback = new LocationUpdateCallback(this);
        this.context = context;
        this.locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Drops callback results for the next 60,000 ms (one minute) from now.
     */
    public static void pauseLocationSaving() {
        ignoreUntil = System.currentTimeMillis() + 60000L;
    }

    /**
     * Requires all of the following: management status 2, an XaasClient that can be built, and
     * location check enabled. On top of that, location sharing must be either forced or allowed.
     * If any step fails, it returns false.
     */
    private static boolean isTrackingAllowed(Context context) {
        boolean allowed = false;
        if (new MdmPreferences(context).getMdmStatus() != 2) {
            return false;
        } else {
            XaasClient client;
            try {
                client = new XaasClient(context);
            } catch (XaasNotInitializedException e) {
                return false;
            }
            if (!client.isLocationCheckEnabled()) {
                return false;
            } else {
                boolean result = allowed;
                if (client.isForceLocationSharing() || client.isLocationSharingAllowed()) {
                    result = true;
                }
                return result;
            }
        }
    }

    public static void updateAllTrackers(Context context) {
        boolean allowed = isTrackingAllowed(context);
        Iterator iterator = trackers.iterator();

        while (iterator.hasNext()) {
            ((LocationTracker) iterator.next()).setUpdatesEnabled(allowed);
        }
    }

    /**
     * Saves nothing unless the device is registered. The timestamp is in whole seconds, and the
     * numeric fields are stored as strings. The broadcast goes out only after the insert call
     * returns.
     */
    public static void saveLocation(Context context, Location location, int source) {
        if (!MdmPreferences.isRegistered(context)) {
            return;
        }
        Logger.debug("Saving new location " + location);
        long seconds = System.currentTimeMillis() / 1000L;
        String timestamp = String.valueOf(seconds);
        String altitude = String.valueOf(location.getAltitude());
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        String speed = String.valueOf(location.getSpeed());
        (new XaasDatabase(context)).insertLocation(timestamp, altitude, latitude, longitude, speed, location.getAccuracy(), source);
        context.sendBroadcast(new Intent("in.pribelix.mdm.NEW_LOCATION"));
    }

    /**
     * Enabling asks for updates only when fine location is granted and none are active yet, so
     * repeated calls don't add duplicate requests. Disabling always removes the callback.
     */
    private void setUpdatesEnabled(boolean enabled) {
        if (enabled) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && !updatesActive) {
                LocationRequest request = new LocationRequest();
                request.setPriority(100);
                // Updates come at most once every 60 s and only after the device has moved at
                // least 1000 m. They are delivered on the main looper.
                request.setSmallestDisplacement(1000.0F);
                request.setInterval(60000L);
                request.setFastestInterval(60000L);
                locationClient.requestLocationUpdates(request, callback, Looper.getMainLooper());
                updatesActive = true;
            }
        } else {
            locationClient.removeLocationUpdates(callback);
            updatesActive = false;
        }

    }

    /**
     * Joins the shared list before applying the current policy, so a later updateAllTrackers call
     * reaches this tracker too.
     */
    public final void start() {
        trackers.add(this);
        setUpdatesEnabled(isTrackingAllowed(context));
    }

    /**
     * Leaves the list and removes the callback even if no updates were active.
     */
    public final void stop() {
        trackers.remove(this);
        locationClient.removeLocationUpdates(callback);
        updatesActive = false;
    }
}
