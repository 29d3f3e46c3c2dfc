// Stand-in for Google Play services' Wearable API entry point (play-services-wearable is not
// available here). There is no Wear network: the connected watches are the list a run sets with
// setConnectedNodes().
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Entry point of the Wearable API. */
public class Wearable {
    private static final List<Node> connectedNodes = new ArrayList<>();

    private Wearable() {
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    /** Stand-in hook: the watches connected to this device. */
    public static void setConnectedNodes(List<Node> nodes) {
        synchronized (connectedNodes) {
            connectedNodes.clear();
            connectedNodes.addAll(nodes);
        }
    }

    static List<Node> connectedNodes() {
        synchronized (connectedNodes) {
            return new ArrayList<>(connectedNodes);
        }
    }

    static boolean isConnected(String nodeId) {
        for (Node node : connectedNodes()) {
            if (node.getId().equals(nodeId)) {
                return true;
            }
        }
        return false;
    }
}
