// Stand-in for Google Play services' Wearable MessageClient (play-services-wearable is not available
// here). A message to a connected node is recorded as delivered (a run reads getSentMessages());
// a message to a node that is not connected fails with TARGET_NODE_NOT_CONNECTED (4000).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** Sends one-way messages to the nodes of the Wear network. */
public class MessageClient {
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;
    private static final List<SentMessage> sentMessages = new ArrayList<>();

    MessageClient() {
    }

    /** Sends data to the node on a path; the task completes with the message's request id. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!Wearable.isConnected(nodeId)) {
            return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "Target node not connected")));
        }
        synchronized (sentMessages) {
            sentMessages.add(new SentMessage(nodeId, path, data));
            return Tasks.forResult(sentMessages.size());
        }
    }

    /** Stand-in hook: the messages delivered so far, oldest first. */
    public static List<SentMessage> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    /** Stand-in record of a delivered message. */
    public static final class SentMessage {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        SentMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }
    }
}
