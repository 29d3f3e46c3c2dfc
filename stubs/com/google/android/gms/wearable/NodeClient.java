// Stand-in for Google Play services' Wearable NodeClient (play-services-wearable is not available here).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/** Lists the nodes of the Wear network. */
public class NodeClient {
    NodeClient() {
    }

    /** The watches currently connected to this device. */
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Wearable.connectedNodes());
    }
}
