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

import androidx.core.app.o_2;
import androidx.fragment.app.k0_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.m0_2;
import androidx.recyclerview.widget.p_2;

import d1.c0_2;
import d1.q_2;
import d1.r_2;

import app.privatia.XaasDatabase;
import app.util.ResourceFileUtils;

import model.MessageItem;

import in.pribelix.mdm.R;
import in.pribelix.mdm.workers.FetchMessageWorker;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shows recent messages with swipe-to-delete and reloads them on broadcasts while resumed.
 */
public class MessageFragment extends k0_2 {

    RecyclerView recyclerView;

    MessageAdapter adapter;

    TextView emptyView;
    /**
     * Created once per fragment so the instances registered in onResume are the same ones
     * unregistered in onPause.
     */
    BroadcastReceiver newMessageReceiver = new NewMessageReceiver(this);
    BroadcastReceiver syncReceiver = new SyncReceiver(this);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = inflater.inflate(R.layout.fragment_message, viewGroup, false);
        TextView textView = inflate.findViewById(R.id.textView_message_empty);
        this.emptyView = textView;
        RecyclerView recyclerView = inflate.findViewById(R.id.recyclerView_message);
        this.recyclerView = recyclerView;
        getContext();
        recyclerView.G0(new LinearLayoutManager());

        this.recyclerView.i(new p_2(getContext()));

        this.adapter = new MessageAdapter();
        this.recyclerView.D0(this.adapter);
        // SwipeCallback reads adapter, recyclerView and emptyView from this fragment, so all three
        // are assigned before the helper is attached.
        m0_2 touchHelper = new m0_2(new SwipeCallback(this));
        touchHelper.i(this.recyclerView);
        return inflate;
    }

    /**
     * The database is read twice, once to choose which view is visible and once for the adapter's
     * rows.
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
     * Never returns null; a null cursor yields an empty list.
     */
    private ArrayList loadMessages() {
        ArrayList arrayList = new ArrayList();
        Context context = getContext();
        XaasDatabase xaasDatabase = new XaasDatabase(context);
        Cursor recentMessages = xaasDatabase.getRecentMessages();
        if (recentMessages != null) {
            // Reads from the cursor's current position until it passes the last row.
            while (!recentMessages.isAfterLast()) {
                // Column 3 holds seconds as a decimal string; multiplying by 1000L in long avoids
                // int overflow, so "60" becomes 60000 ms. Text that is not a number, or is out of
                // int range, throws NumberFormatException.
                String dateString = o_2.b(new Date(Integer.valueOf(recentMessages.getString(3)).intValue() * 1000L));
                int i = recentMessages.getInt(0);
                String messageTitle = recentMessages.getString(1);
                int messageRead = recentMessages.getInt(4);
                recentMessages.getString(5);
                String sender = recentMessages.getString(2);

                arrayList.add(new MessageItem(i, dateString, messageTitle, messageRead, sender));
                recentMessages.moveToNext();
            }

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
        // Receivers are active only between onResume and onPause, so broadcasts sent while paused
        // are not seen here.
        getActivity().registerReceiver(this.newMessageReceiver, new IntentFilter("in.pribelix.mdm.NEW_MESSAGE"));
        getActivity().registerReceiver(this.syncReceiver, new IntentFilter("in.pribelix.mdm.MDM_SYNC"));
        // A FetchMessageWorker request is built on every resume, before the local list is
        // reloaded.
        r_2 request = (r_2) new q_2(FetchMessageWorker.class).a();
        c0_2.d().c(request);
        // Covers anything that changed while paused, since those broadcasts were missed.
        refreshMessages();
    }
}
