/*
 * Holds the flag icon, date and coordinate views of one location row; ButterKnife.bind fills the
 * three annotated fields while the holder is built, so they are set before
 * LocationAdapter.onBindViewHolder writes to them.
 */
package in.pribelix.mdm.ui.main.location;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import in.pribelix.mdm.R;

public class LocationAdapter$ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.imageView_flag)
    ImageView mFlagImageView;
    @BindView(R.id.textView_location_date)
    TextView mDateTextView;
    @BindView(R.id.textView_location_coordinates)
    TextView mCoordinatesTextView;

    public LocationAdapter$ViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
