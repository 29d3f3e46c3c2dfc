/*
 * Checks that the dashboard in MainActivity shows the management type at once and fills in the
 * device, unit and last-synced lines after a sync. setUp enrols the app against the server that
 * Enrolment.enrol returns, and tearDown stops that server so each test starts with a new one. A
 * sync is driven by queueing a command for the stored token, pushing a wake-up and running the
 * pending sync work.
 */
package in.pribelix.mdm.ui.main.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.Date;

import app.mdm.MdmPreferences;
import app.util.MiscUtils;
import in.pribelix.mdm.Enrolment;
import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.main.MainActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in server speaks
public class DashboardFragmentTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Enrolment.enrol(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theDashboardShowsTheDeviceAndRefreshesOnEachSync() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView device = activity.findViewById(R.id.textView_dashboard_device);
        TextView lastSynced = activity.findViewById(R.id.textView_dashboard_lastSynced);
        assertEquals("Management type: Work profile",
                ((TextView) activity.findViewById(R.id.textView_dashboard_managementType)).getText().toString());
        // Before any sync has run, the device line shows only an ellipsis.
        assertEquals("Device: …", device.getText().toString());

        MdmPreferences preferences = new MdmPreferences(app);
        // The QueryDevice command is queued under the token that enrolment saved. Its params carry
        // the unit and device names the dashboard should show after the sync.
        server.queueCommand(preferences.getToken(), new JSONObject().put("command", "QueryDevice")
                .put("params", new JSONObject().put("unit_identifier", "Unit 7").put("device_identifier", "Tablet 12")));
        Enrolment.push(new Intent()); // the server wakes the device
        Enrolment.runSyncs(app);
        // The sync's results reach the views through the main looper, so it is drained before the
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device: Tablet 12", device.getText().toString());
        assertEquals("Managed by: Unit 7",
                ((TextView) activity.findViewById(R.id.textView_dashboard_unit)).getText().toString());
        // The expected time is read back from the preferences and formatted with
        // MiscUtils.formatDate, so the check matches whatever time the sync stored instead of a
        // fixed clock.
        assertEquals("Last synced: " + MiscUtils.formatDate(new Date(preferences.getLastSynced())),
                lastSynced.getText().toString());
    }
}
