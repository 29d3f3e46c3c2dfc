package nodes;

import android.view.View;

import com.google.android.gms.wearable.Node;

import in.pribelix.mdm.ui.wear.WearAdapter;

/**
 * Click on a watch row: hands the row's node to the adapter's listener.
 */
public final class NodeClickListener implements View.OnClickListener {
    private final WearAdapter adapter;
    private final Node node;

    public NodeClickListener(WearAdapter adapter, Node node) {
        this.adapter = adapter;
        this.node = node;
    }

    @Override
    public void onClick(View view) {
        WearAdapter.onNodeSelected(adapter, node);
    }
}
