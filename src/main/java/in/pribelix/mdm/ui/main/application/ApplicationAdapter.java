/*
 * Feeds catalog entries to a RecyclerView. setItems replaces the list, onCreateViewHolder inflates
 * a row into an ApplicationAdapter$ViewHolder, and onBindViewHolder passes the entry at each
 * position to that holder's bind.
 */
package in.pribelix.mdm.ui.main.application;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import catalog.ApplicationEntry;

import in.pribelix.mdm.R;

import java.util.ArrayList;

public final class ApplicationAdapter extends RecyclerView.Adapter {
    private ArrayList items = new ArrayList<>();

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ApplicationAdapter$ViewHolder adapterHolder = (ApplicationAdapter$ViewHolder) holder;
        // Every element must be an ApplicationEntry; the raw list accepts any object, and any
        // other type fails here with ClassCastException.
        adapterHolder.bind((ApplicationEntry) items.get(position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.view_application, parent, false);
        return new ApplicationAdapter$ViewHolder(view);
    }

    /**
     * Copies the references into the adapter's own list, so later changes to source are not seen
     * until setItems is called again. A null source empties the list, and then addAll throws.
     */
    public final void setItems(ArrayList source) {
        items.clear();
        items.addAll(source);
        notifyDataSetChanged();
    }
}
