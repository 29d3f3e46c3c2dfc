package nodes;

import com.google.android.gms.wearable.Node;

/**
 * Screen that lists the connected watches: shows the actions for the watch the user picked.
 */
public interface NodeListener {
    void showNodeMenu(Node node);
}
