/*
 * Lists the Wear nodes and offers a context menu of actions for the node the user picks. onResume
 * runs a NodeLoader for this fragment off the main thread. updateNodes switches between the list
 * and the empty message and refreshes the adapter. The adapter reports a tapped node through
 * showNodeMenu. The chosen node is kept in mSelectedNode, which the menu header and both actions
 * read, so it must be set before the menu opens.
 */
package in.pribelix.mdm.ui.wear;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.wearable.Node;

import in.pribelix.mdm.R;

import java.util.ArrayList;

import nodes.NodeListener;
import nodes.NodeLoader;
import remote.WearIntentSender;

public class WearFragment extends Fragment implements NodeListener {
    private WearAdapter mAdapter;
    /**
     * Set only by showNodeMenu and read by the context menu callbacks.
     */
    private Node mSelectedNode;

    @BindView(R.id.recyclerView_node)
    RecyclerView mRecyclerView;

    @BindView(R.id.textView_node_empty)
    TextView mTextViewEmptyList;

    @Override
    public final boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Enroll opens the enrollment dialog for the selected node, install sends a store link for
        // this app's own package to that watch, and any other id goes to the default handling.
        if (itemId != R.id.action_enroll) {
            if (itemId != R.id.action_install) {
                return super.onContextItemSelected(menuItem);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().getPackageName()));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            WearIntentSender.send(requireContext(), intent, mSelectedNode.getId());
            return true;
        }
        WearEnrollDialogFragment wearEnrollDialogFragment = new WearEnrollDialogFragment();
        wearEnrollDialogFragment.setNode(mSelectedNode);
        wearEnrollDialogFragment.show(getFragmentManager(), "dialog");
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_wear, viewGroup, false);
        ButterKnife.bind(this, view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Registering the list lets showNodeMenu open a context menu anchored to it.
        registerForContextMenu(mRecyclerView);
        mAdapter = new WearAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * This changes views, so it must run on the main thread; an empty list hides the RecyclerView
     * and shows the empty text instead.
     */
    public static void updateNodes(WearFragment wearFragment, ArrayList nodes) {
        if (!nodes.isEmpty()) {
            wearFragment.mRecyclerView.setVisibility(View.VISIBLE);
            wearFragment.mTextViewEmptyList.setVisibility(View.GONE);
        } else {
            wearFragment.mRecyclerView.setVisibility(View.GONE);
            wearFragment.mTextViewEmptyList.setVisibility(View.VISIBLE);
        }
        wearFragment.mAdapter.setNodes(nodes);
    }

    public final void showNodeMenu(Node node) {
        mSelectedNode = node;
        // The node is stored first because onCreateContextMenu reads it for the header title.
        requireActivity().openContextMenu(mRecyclerView);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        requireActivity().getMenuInflater().inflate(R.menu.menu_wear_action, contextMenu);
        contextMenu.setHeaderTitle(mSelectedNode.getDisplayName());
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Node lookup runs on the shared AsyncTask executor so it does not block the main thread,
        // and a new loader starts on every resume.
        AsyncTask.execute(new NodeLoader(this));
    }
}
