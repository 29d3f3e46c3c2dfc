// Stand-in for Google Play services' Wearable Node (play-services-wearable is not available here).
package com.google.android.gms.wearable;

/** A device (watch) of the Wear network. */
public interface Node {
    /** Id used to address the node. */
    String getId();

    /** Human-readable name of the device. */
    String getDisplayName();
}
