/*
 * Shows connected Wear nodes by display name and turns a tap on a row into a request for that
 * node's action menu. setNodes replaces the whole backing list and refreshes every row.
 * onBindViewHolder attaches a NodeClickListener that carries this adapter and the row's node.
 * onNodeSelected passes a chosen node to the NodeListener given at construction.
 */
package in.pribelix.mdm.ui.wear;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.Node;

import in.pribelix.mdm.R;

import java.util.ArrayList;

import nodes.NodeClickListener;
import nodes.NodeListener;

public final class WearAdapter extends RecyclerView.Adapter {
    private NodeListener mListener;
    /**
     * Starts empty, so getItemCount is 0 until the first setNodes call.
     */
    private ArrayList mNodes = new ArrayList();

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        WearAdapter$ViewHolder holder = (WearAdapter$ViewHolder) viewHolder;
        Node node = (Node) mNodes.get(position);
        holder.mTextViewName.setText(node.getDisplayName());
        holder.itemView.setOnClickListener(new NodeClickListener(this, node));
    }

    public WearAdapter(NodeListener listener) {
        mListener = listener;
    }

    public static void onNodeSelected(WearAdapter wearAdapter, Node node) {
        wearAdapter.mListener.showNodeMenu(node);
    }

    @Override
    public final int getItemCount() {
        return mNodes.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new WearAdapter$ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_wear_node, viewGroup, false));
    }

    /**
     * Clears and copies into the adapter's own list rather than keeping the caller's list, so
     * later edits to that list show only after another setNodes call.
     */
    public final void setNodes(ArrayList nodes) {
        mNodes.clear();
        mNodes.addAll(nodes);
        notifyDataSetChanged();
    }
}
