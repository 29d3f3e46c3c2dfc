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
    private ArrayList mNodes = new ArrayList();

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        WearAdapter$ViewHolder myViewHolder = (WearAdapter$ViewHolder) viewHolder;
        Node node = (Node) mNodes.get(i);
        myViewHolder.mTextViewName.setText(node.getDisplayName());
        myViewHolder.itemView.setOnClickListener(new NodeClickListener(this, node));
    }

    public WearAdapter(NodeListener listener) {
        mListener = listener;
    }

    public static void onNodeSelected(WearAdapter wearAdapter, Node node) {
        ((WearFragment) wearAdapter.mListener).showNodeMenu(node);
    }

    @Override
    public final int getItemCount() {
        return mNodes.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new WearAdapter$ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_wear_node, viewGroup, false));
    }

    public final void setNodes(ArrayList arrayList) {
        mNodes.clear();
        mNodes.addAll(arrayList);
        notifyDataSetChanged();
    }
}
