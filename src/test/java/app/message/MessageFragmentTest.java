/*
 * Drives MainActivity's inbox under Robolectric against the server that Enrolment.enrol starts for
 * the enrolled device. The first test checks that messages are fetched and listed newest first,
 * that a click shows the content, that a left swipe deletes a message, and that the read and
 * delete flags reach the server once the inbox is left and the syncs run. The second test follows
 * a pushed token to both server records, and a pushed message to a notification whose saved intent
 * reopens the activity on the inbox. tearDown idles the main looper before stopping the server, so
 * work still queued on it runs first.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.mdm.MdmPreferences;
import in.pribelix.mdm.Enrolment;
import in.pribelix.mdm.MainLooper;
import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.main.MainActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in server speaks
public class MessageFragmentTest {

    private Application app;
    private StandInServer server;
    /**
     * Device id from Enrolment.did; it keys every message, acknowledgement and device-state lookup
     * on the server.
     */
    private String did;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Enrolment.enrol(app);
        did = Enrolment.did(app);
    }

    @After
    public void tearDown() {
        // Running the queued main-looper work before stop lets pending callbacks finish while the
        // server still answers.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private static MessageFragment inbox(MainActivity activity) {
        // Idling first commits the fragment transaction started by the menu click or the launch
        // intent; without it frame_main could still hold the previous fragment and the instanceof
        // assertion would fail.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
        assertTrue(shown instanceof MessageFragment);
        return (MessageFragment) shown;
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        // findViewById returns null for an id that is not in this row, so getText would throw;
        // callers pass only the title and content ids.
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theInboxFetchesListsMarksReadDeletesAndSyncsWhenLeft() throws Exception {
        // Both messages exist before the activity is built, so the inbox's first fetch returns
        // both rows.
        String first = server.xaas.addMessage(did, "First", "One");
        String second = server.xaas.addMessage(did, "Second", "Two");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_messages);
        MessageFragment inbox = inbox(activity);

        RecyclerView list = inbox.recyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 holds "Second", the message added last, so the list puts the newest message
        // first.
        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
        assertEquals("Second", text(newest, R.id.textView_message_title));
        newest.itemView.performClick();
        assertEquals("Two", text(newest, R.id.textView_message_content));
        // Position 1 is "First". A left swipe through a SwipeCallback built on this inbox removes
        // it from the adapter, so the count drops from 2 to 1.
        new SwipeCallback(inbox).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(1, list.getAdapter().getItemCount());

        // Switching to the dashboard and idling comes before runSyncs. The sync then reports
        // "Second" as read and "First" as deleted, each flag held as the string "1".
        shadowOf(activity).clickMenuItem(R.id.action_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        Enrolment.runSyncs(app);
        assertEquals("1", server.xaas.acknowledgement(did, second).getString("is_read"));
        assertEquals("1", server.xaas.acknowledgement(did, first).getString("is_delete"));
    }

    @Test
    public void aPushedTokenReachesBothServersAndAPushedMessageNotifiesAndOpensTheInbox() throws Exception {
        Enrolment.push(new Intent().putExtra("token", "push-7"));
        String mdmToken = new MdmPreferences(app).getToken();
        // idleUntil keeps looping the main looper until the token "push-7" is stored on both
        // records: under the MdmPreferences token on one server and in the xaas device state on
        // the other.
        MainLooper.idleUntil(() -> "push-7".equals(server.pushToken(mdmToken))
                && "push-7".equals(server.xaas.deviceState(did).optString("device_token")));
        assertEquals("push-7", app.getSharedPreferences("application", Context.MODE_PRIVATE).getString("fcm.token", null));

        // The message is added to the server first; the push itself carries only the title.
        server.xaas.addMessage(did, "News", "Read me");
        Enrolment.push(new Intent().putExtra("title", "News"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits until a notification with id 784 is posted. Its text is then checked against the
        // pushed title.
        MainLooper.idleUntil(() -> shadowOf(notifications).getNotification(784) != null);
        Notification notification = shadowOf(notifications).getNotification(784);
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content intent is unwrapped to the intent it was built from. Starting MainActivity
        // with that intent must show the inbox with the list visible and "News" at the top.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        RecyclerView list = inbox(activity).recyclerView;
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("News", text(list.findViewHolderForAdapterPosition(0), R.id.textView_message_title));
    }
}
