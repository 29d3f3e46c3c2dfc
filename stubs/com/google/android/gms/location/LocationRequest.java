// Stand-in for Google Play services' LocationRequest (not available here).
package com.google.android.gms.location;

public class LocationRequest {
    int priority = 102;
    long interval = 3600000L;
    long fastestInterval = 600000L;
    float smallestDisplacement = 0.0F;

    public LocationRequest() {
    }

    /**
     * Any value is stored, unlike the library, which throws IllegalArgumentException for an
     * unknown priority.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }
}
