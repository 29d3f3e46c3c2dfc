/*
 * Looks up the three views of a location row by id, casts each to its field type and assigns it
 * into the holder. Each lookup is required, so a layout without one of these ids fails when the
 * holder is built, not later in onBindViewHolder.
 */
package in.pribelix.mdm.ui.main.location;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.pribelix.mdm.R;

public class LocationAdapter$ViewHolder_ViewBinding implements Unbinder {
    public LocationAdapter$ViewHolder_ViewBinding(LocationAdapter$ViewHolder target, View view) {
        target.mDateTextView =
                Utils.castView(Utils.findRequiredView(view, R.id.textView_location_date, "field 'mDateTextView'"),
                        R.id.textView_location_date, "field 'mDateTextView'", TextView.class);


        target.mCoordinatesTextView =
                Utils.castView(Utils.findRequiredView(view, R.id.textView_location_coordinates, "field 'mCoordinatesTextView'"),
                        R.id.textView_location_coordinates,
                        "field 'mCoordinatesTextView'", TextView.class);

        target.mFlagImageView =
                Utils.castView(Utils.findRequiredView(view, R.id.imageView_flag, "field 'mFlagImageView'"),
                        R.id.imageView_flag, "field 'mFlagImageView'", ImageView.class);
    }

    /**
     * This binding registers no listeners and keeps no reference to the holder, so unbinding has
     * nothing to undo.
     */
    @Override
    public void unbind() {
        // Nothing to release
    }
}
