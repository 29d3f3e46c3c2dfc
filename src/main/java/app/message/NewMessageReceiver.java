/*
 * Reloads the owning fragment's message list from the database whenever a matching broadcast
 * arrives, while the fragment has it registered.
 */
package app.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NewMessageReceiver extends BroadcastReceiver {

    final MessageFragment fragment;

    NewMessageReceiver(MessageFragment messageFragment) {
        super();
        fragment = messageFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        fragment.refreshMessages();
    }
}
