/*
 * Checks the wear enrolment screen reached from the sign-in menu. With no connected nodes it shows
 * its empty label; after a node appears and the activity resumes, it lists the node by display
 * name. Each enrol path sends the watch a message holding a VIEW, BROWSABLE intent URI whose data
 * is the enrolment link. The form path builds the link from the typed key and code, and the QR
 * path from the code QrEnrolmentTest scans. assertSent reads only the last message sent, so each
 * check directly follows the send it verifies.
 */
package in.pribelix.mdm.ui.wear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import in.pribelix.mdm.R;
import in.pribelix.mdm.modules.barcode.QrFrame;
import in.pribelix.mdm.ui.signin.QrEnrolmentTest;
import in.pribelix.mdm.ui.signin.SignInActivity;

@RunWith(RobolectricTestRunner.class)
public class WearEnrolTest {
    /**
     * Only the id and display name are used: the name is what the list and the dialog show, and
     * the id is the address the messages must carry.
     */
    private static final Node WATCH = new Node() {
        @Override public String getId() { return "watch-1"; }
        @Override public String getDisplayName() { return "Wrist"; }
    };

    @Test
    public void aConnectedWatchIsListedAndEnrolledByFormAndByQrCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Starting with no nodes makes the empty label the first state, so the later switch to a
        // listed watch can be observed.
        Wearable.setConnectedNodes(Collections.emptyList());
        ActivityController<SignInActivity> controller = QrEnrolmentTest.start(app, false);
        SignInActivity signIn = controller.get();
        shadowOf(signIn).clickMenuItem(R.id.action_wear);
        shadowOf(Looper.getMainLooper()).idle();
        View empty = signIn.findViewById(R.id.textView_node_empty);
        QrFrame.waitFor(() -> empty.getVisibility() == View.VISIBLE);

        Wearable.setConnectedNodes(Collections.singletonList(WATCH));
        // The test relies on the resume to make the screen read the nodes again and pick up the
        // newly connected watch.
        controller.pause().resume();
        RecyclerView list = signIn.findViewById(R.id.recyclerView_node);
        QrFrame.waitFor(() -> list.getVisibility() == View.VISIBLE && empty.getVisibility() == View.GONE);
        // A RecyclerView creates its child views only during layout; without measure and layout,
        // getChildAt(0) would be null. The size only has to fit one row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Wrist", ((TextView) list.getChildAt(0).findViewById(R.id.textView_node_name)).getText().toString());

        Dialog enroll = openEnrollDialog(list);
        assertEquals("Wrist", ((TextView) enroll.findViewById(R.id.textview_signin_nodeName)).getText().toString());
        ((EditText) enroll.findViewById(R.id.edittext_signin_key)).setText("bob");
        ((EditText) enroll.findViewById(R.id.edittext_signin_code)).setText("pw");
        enroll.findViewById(R.id.button_signin_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The host and path come from the app, and only the username and password come from the
        // dialog.
        assertSent("mdm://mdm.example.com/enroll/profile?username=bob&password=pw");
        TextView snackbar = signIn.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(signIn.getString(R.string.wear_enrollmentDataSent), snackbar.getText().toString());

        // A key and code with the link's own characters reach the watch as typed.
        enroll = openEnrollDialog(list);
        ((EditText) enroll.findViewById(R.id.edittext_signin_key)).setText("bob&co");
        ((EditText) enroll.findViewById(R.id.edittext_signin_code)).setText("https#1");
        enroll.findViewById(R.id.button_signin_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The & is encoded as %26 and the # as %23, so the key cannot split the query and the code
        // cannot start a fragment; decoding gives back bob&co and https#1.
        assertSent("mdm://mdm.example.com/enroll/profile?username=bob%26co&password=https%231");

        openEnrollDialog(list).findViewById(R.id.button_signin_qrcode).performClick();
        // Feeds the QR code to the scanner request the QR button started, and the result is
        // handled as a scan.
        QrEnrolmentTest.scan(signIn, shadowOf(signIn).getNextStartedActivityForResult().intent, QrEnrolmentTest.QR);
        shadowOf(Looper.getMainLooper()).idle();
        assertSent("mdm://enrol.example.org/enroll/profile?username=alice&password=s3cret");
    }

    /** Taps the watch's row and picks Enroll in its menu. */
    private static Dialog openEnrollDialog(RecyclerView list) {
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a row opens an AlertDialog whose list is the node's menu.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 is Enroll; the null view and zero id are not needed to pick a list entry.
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void assertSent(String url) throws Exception {
        List<MessageClient.SentMessage> sent = MessageClient.getSentMessages();
        // Messages sent earlier stay in the list and are ignored; only the newest is checked.
        MessageClient.SentMessage last = sent.get(sent.size() - 1);
        assertEquals(WATCH.getId(), last.nodeId);
        // The payload is an intent URI in UTF-8. parseUri with URI_INTENT_SCHEME rebuilds the
        // intent, so action, categories and data are compared field by field rather than as one
        // string.
        Intent intent = Intent.parseUri(new String(last.data, "UTF-8"), Intent.URI_INTENT_SCHEME);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Collections.singleton(Intent.CATEGORY_BROWSABLE), intent.getCategories());
        assertEquals(url, intent.getDataString());
    }
}
