/*
 * Screen that lists messages stored in the local database, showing a text view instead when there
 * are none. onResume registers two receivers, queues a one-time FetchMessageWorker and reloads the
 * list. Either broadcast later reloads it again. onPause unregisters both receivers and schedules
 * a sync. recyclerView, adapter and emptyView are package-visible so that SwipeCallback can reach
 * them after a row is swiped away.
 */
package app.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.privatia.XaasDatabase;
import app.util.MiscUtils;
import app.util.ResourceFileUtils;

import app.model.MessageRecord;

import in.pribelix.mdm.R;
import in.pribelix.mdm.workers.FetchMessageWorker;

import java.util.ArrayList;
import java.util.Date;

public class MessageFragment extends Fragment {

    RecyclerView recyclerView;

    MessageAdapter adapter;

    TextView emptyView;
    /**
     * Built once per fragment, so the same objects are registered in onResume and unregistered in
     * onPause.
     */
    BroadcastReceiver newMessageReceiver = new NewMessageReceiver(this);
    BroadcastReceiver syncReceiver = new SyncReceiver(this);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_message, viewGroup, false);
        this.emptyView = root.findViewById(R.id.textView_message_empty);
        this.recyclerView = root.findViewById(R.id.recyclerView_message);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        this.recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        this.adapter = new MessageAdapter();
        this.recyclerView.setAdapter(this.adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeCallback(this));
        touchHelper.attachToRecyclerView(this.recyclerView);
        return root;
    }

    /**
     * Runs loadMessages twice, and each call is a separate database query: the first picks which
     * view is visible and the second fills the adapter.
     */
    final void refreshMessages() {
        if (!loadMessages().isEmpty()) {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        } else {
            this.recyclerView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        }
        this.adapter.setMessages(loadMessages());
    }

    /**
     * Turns each cursor row into a MessageRecord, stopping once the cursor is past its last row. A
     * null cursor gives an empty list. Column 3 holds whole seconds as text, so Integer.valueOf
     * throws on non-numeric text.
     */
    private ArrayList loadMessages() {
        ArrayList arrayList = new ArrayList();
        Context context = getContext();
        XaasDatabase xaasDatabase = new XaasDatabase(context);
        Cursor recentMessages = xaasDatabase.getRecentMessages();
        if (recentMessages != null) {
            while (!recentMessages.isAfterLast()) {
                // Converts seconds to milliseconds in long arithmetic, avoiding int overflow, e.g.
                // "60" becomes 60000 ms.
                String dateString = MiscUtils.formatDate(new Date(Integer.valueOf(recentMessages.getString(3)).intValue() * 1000L));
                int id = recentMessages.getInt(0);
                String messageTitle = recentMessages.getString(1);
                int messageRead = recentMessages.getInt(4);
                recentMessages.getString(5);
                String body = recentMessages.getString(2);

                arrayList.add(new MessageRecord(id, dateString, messageTitle, messageRead, body));
                recentMessages.moveToNext();
            }

            // Closed only inside the null check, after every row has been read.
            recentMessages.close();
        }
        return arrayList;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Must stay paired with the registrations in onResume, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(this.newMessageReceiver);
        getActivity().unregisterReceiver(this.syncReceiver);
        ResourceFileUtils.scheduleXaasSync();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), this.newMessageReceiver, new IntentFilter("in.pribelix.mdm.NEW_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), this.syncReceiver, new IntentFilter("in.pribelix.mdm.MDM_SYNC"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // A new fetch is queued on every resume. Its results reach the screen through the
        // broadcasts registered above.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FetchMessageWorker.class).build();
        WorkManager.getInstance(getContext()).enqueue(request);
        // Shows what the database already holds, without waiting for the worker to finish.
        refreshMessages();
    }
}
