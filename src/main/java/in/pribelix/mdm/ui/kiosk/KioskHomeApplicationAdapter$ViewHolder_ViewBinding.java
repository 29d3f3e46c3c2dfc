/*
 * Looks up the tile's icon and label in the inflated item view, casts them to ImageView and
 * TextView, and stores them in the view holder's fields. A missing or mismatched view raises an
 * error naming the field from its description string.
 */
package in.pribelix.mdm.ui.kiosk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.pribelix.mdm.R;

public class KioskHomeApplicationAdapter$ViewHolder_ViewBinding implements Unbinder {
    public KioskHomeApplicationAdapter$ViewHolder_ViewBinding(KioskHomeApplicationAdapter$ViewHolder target, View source) {
        target.mIconImageView = Utils.castView(Utils.findRequiredView(source, R.id.imageView_kioskApplication_icon, "field 'mIconImageView'"), R.id.imageView_kioskApplication_icon, "field 'mIconImageView'", ImageView.class);
        target.mNameTextView = Utils.castView(Utils.findRequiredView(source, R.id.textView_kioskApplication_name, "field 'mNameTextView'"), R.id.textView_kioskApplication_name, "field 'mNameTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        // Nothing to release
    }
}
