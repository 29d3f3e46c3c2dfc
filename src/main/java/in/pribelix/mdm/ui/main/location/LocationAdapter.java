/*
 * Fills a RecyclerView with location records. setItems copies the records in and refreshes every
 * row, onCreateViewHolder inflates a view_location row wrapped in LocationAdapter$ViewHolder, and
 * onBindViewHolder writes the record's date, coordinates and type icon into that row.
 */
package in.pribelix.mdm.ui.main.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.LocationRecord;

import in.pribelix.mdm.R;

import java.util.ArrayList;

import device.GpsUtils;

public final class LocationAdapter extends RecyclerView.Adapter {
    private ArrayList items = new ArrayList();


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.view_location, parent, false);
        return new LocationAdapter$ViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LocationAdapter$ViewHolder viewHolder = (LocationAdapter$ViewHolder) holder;
        LocationRecord record = (LocationRecord) items.get(position);
        viewHolder.mDateTextView.setText(record.date);
        // Latitude and longitude are stored as strings and parsed here, so a non-numeric or null
        // value throws during binding.
        viewHolder.mCoordinatesTextView.setText(GpsUtils.formatCoordinates(Double.parseDouble(record.latitude), Double.parseDouble(record.longitude)));
        // Type 2 gets the person-pin icon; any other type gets the plain location pin.
        viewHolder.mFlagImageView.setImageResource(record.type == 2 ? R.drawable.baseline_person_pin_circle_black_48 : R.drawable.baseline_location_on_black_48);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public final void setItems(ArrayList list) {
        // Clearing and then copying means later changes to the caller's list don't reach the
        // adapter until setItems runs again.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }
}
