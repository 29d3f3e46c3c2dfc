/*
 * Fills the row holder's name field by finding the required text view by id and casting it to
 * TextView; there is nothing to release on unbind.
 */
package in.pribelix.mdm.ui.wear;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.pribelix.mdm.R;

public class WearAdapter$ViewHolder_ViewBinding implements Unbinder {
    public WearAdapter$ViewHolder_ViewBinding(WearAdapter$ViewHolder target, View view) {
        // If the row layout lacks this id, or the view is not a TextView, the lookup fails and
        // names the field in its message.
        target.mTextViewName = Utils.castView(Utils.findRequiredView(view, R.id.textView_node_name, "field 'mTextViewName'"), R.id.textView_node_name, "field 'mTextViewName'", TextView.class);
    }

    @Override
    public void unbind() {
        // Nothing to release
    }
}
