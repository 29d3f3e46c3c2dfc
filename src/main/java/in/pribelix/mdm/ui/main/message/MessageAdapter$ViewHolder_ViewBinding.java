/*
 * Finds the five views of a message row by id, casts the four typed ones to ImageView or TextView,
 * and stores them in the holder's fields; viewForeground is kept as a plain View with no cast. An
 * id missing from the inflated layout makes its required lookup fail when the binding is built.
 */
package in.pribelix.mdm.ui.main.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.pribelix.mdm.R;

public class MessageAdapter$ViewHolder_ViewBinding implements Unbinder {
    public MessageAdapter$ViewHolder_ViewBinding(MessageAdapter$ViewHolder target, View view) {
        target.viewForeground = Utils.findRequiredView(view, R.id.view_message_foreground, "field 'viewForeground'");
        target.mStatusImageView =
                Utils.castView(Utils.findRequiredView(view, R.id.imageView_message_status,
                        "field 'mStatusImageView'"), R.id.imageView_message_status, "field 'mStatusImageView'", ImageView.class);

        target.mTitleTextView =
                Utils.castView(Utils.findRequiredView(view, R.id.textView_message_title,
                        "field 'mTitleTextView'"), R.id.textView_message_title, "field 'mTitleTextView'",
                        TextView.class);

        target.mDateTextView =
                Utils.castView(Utils.findRequiredView(view, R.id.textView_message_date,
                        "field 'mDateTextView'"), R.id.textView_message_date, "field 'mDateTextView'",
                        TextView.class);

        target.mContentTextView =
                Utils.castView(Utils.findRequiredView(view, R.id.textView_message_content,
                        "field 'mContentTextView'"), R.id.textView_message_content,
                        "field 'mContentTextView'", TextView.class);
    }

    /**
     * The binding registers no listeners and keeps no reference to the holder, so unbinding has
     * nothing to release.
     */
    @Override
    public void unbind() {
        // Nothing to release
    }
}
