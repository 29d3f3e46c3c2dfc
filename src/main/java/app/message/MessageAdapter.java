/*
 * RecyclerView adapter over an in-memory list of MessageRecord objects, one view_message row per
 * record, bound through the holder's bindMessage. setMessages replaces the whole list and redraws
 * everything. deleteMessage removes one entry: it marks that record deleted in the database, drops
 * it from the list, and animates only that row away.
 */
package app.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.MessageRecord;

import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.main.message.MessageAdapter$ViewHolder;

import app.privatia.XaasDatabase;

import java.util.ArrayList;

public final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList messages = new ArrayList<>();

    @Override
    public final int getItemCount() {
        return messages.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MessageAdapter$ViewHolder) holder).bindMessage((MessageRecord) messages.get(position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_message, parent, false);
        return new MessageAdapter$ViewHolder(view);
    }

    /**
     * Reads the record before removing it because its id is needed for the database call. The
     * position must be a valid index into the current list.
     */
    public final void deleteMessage(Context context, int position) {
        MessageRecord messageItem = (MessageRecord) messages.get(position);
        // delete message
        new XaasDatabase(context).markMessageDeleted(messageItem.id);
        messages.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * are not shown until setMessages is called again.
     */
    public final void setMessages(ArrayList arrayList) {
        messages.clear();
        messages.addAll(arrayList);
        notifyDataSetChanged();
    }
}
