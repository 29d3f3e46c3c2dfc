/*
 * Holds one row of the watch list and binds its node-name text view through ButterKnife as soon as
 * the row view is created.
 */
package in.pribelix.mdm.ui.wear;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import in.pribelix.mdm.R;

class WearAdapter$ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.textView_node_name)
    TextView mTextViewName;

    WearAdapter$ViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
