/*
 * Fills WearFragment's list and empty-message fields by finding each required view by id and
 * casting it. A missing id or a wrong view type in the layout makes the lookup fail with the
 * quoted field name.
 */
package in.pribelix.mdm.ui.wear;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.pribelix.mdm.R;

public class WearFragment_ViewBinding implements Unbinder {
    public WearFragment_ViewBinding(WearFragment wearFragment, View view) {
        wearFragment.mRecyclerView = Utils.castView(Utils.findRequiredView(view, R.id.recyclerView_node, "field 'mRecyclerView'"), R.id.recyclerView_node, "field 'mRecyclerView'", RecyclerView.class);
        wearFragment.mTextViewEmptyList = Utils.castView(Utils.findRequiredView(view, R.id.textView_node_empty, "field 'mTextViewEmptyList'"), R.id.textView_node_empty, "field 'mTextViewEmptyList'", TextView.class);
    }

    @Override
    public void unbind() {
        // Nothing to release
    }
}
