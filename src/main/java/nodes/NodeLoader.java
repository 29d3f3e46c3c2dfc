package nodes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import in.pribelix.mdm.ui.wear.WearFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Reads the connected watches on a background thread (it waits for the Wearable node client) and
 * then shows them in the fragment on the main thread, if the fragment is still added. A failed
 * read shows an empty list.
 */
public final class NodeLoader implements Runnable {
    private static final String TAG = "NodeLoader";

    private final WearFragment fragment;
    private final Context context;

    public NodeLoader(WearFragment fragment) {
        this.fragment = fragment;
        // Taken now, on the main thread, so the background run does not touch the fragment.
        this.context = fragment.requireContext().getApplicationContext();
    }

    @Override
    public void run() {
        final ArrayList<Node> nodes = new ArrayList<>();
        try {
            List<Node> connectedNodes = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes());
            nodes.addAll(connectedNodes);
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Could not read the connected watches", e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    WearFragment.updateNodes(fragment, nodes);
                }
            }
        });
    }
}
