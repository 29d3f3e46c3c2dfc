package in.pribelix.mdm.ui.wear;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import in.pribelix.mdm.R;

public class WearFragment_ViewBinding implements Unbinder {
    public WearFragment_ViewBinding(WearFragment wearFragment, View view) {
        wearFragment.mRecyclerView = (RecyclerView) p1.c_2.a(p1.c_2.b(view, R.id.recyclerView_node, "field 'mRecyclerView'"), R.id.recyclerView_node, "field 'mRecyclerView'", RecyclerView.class);
        wearFragment.mTextViewEmptyList = (TextView) p1.c_2.a(p1.c_2.b(view, R.id.textView_node_empty, "field 'mTextViewEmptyList'"), R.id.textView_node_empty, "field 'mTextViewEmptyList'", TextView.class);
    }
}
