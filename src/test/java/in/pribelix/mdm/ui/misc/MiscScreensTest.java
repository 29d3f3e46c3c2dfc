/*
 * Tests three small screens: MigrationActivity, which moves an enrolment from the personal side to
 * the work profile, and the uninstall and not-supported screens. The migration test runs both
 * halves in one process. First the app is an active admin answering the MIGRATE action, then it is
 * profile owner asking for it, and the first half's result intent is passed to the second half as
 * its answer. Both halves share one context, so the second half reads preferences and policy state
 * the first half changed.
 */
package in.pribelix.mdm.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.mdm.MdmPreferences;
import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;
import in.pribelix.mdm.workers.LibraSyncWorker;

@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {
    /**
     * Action that the work-profile side starts and the personal side answers; both halves of the
     * test use this one value.
     */
    private static final String MIGRATE = "in.pribelix.mdm.MIGRATE_WORK_PROFILE";

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    @Test
    public void migrationHandsTheEnrollmentOverToTheWorkProfile() throws Exception {
        // The enrolment the personal side hands over: server addresses, token and status 2.
        MdmPreferences prefs = new MdmPreferences(context);
        prefs.setMdm("https://mdm.example.com");
        prefs.setCheckin("https://checkin.example.com");
        prefs.setToken("token-1");
        prefs.setMdmStatus(2);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // The personal half runs with the app as active admin and is started with the MIGRATE
        // action.
        shadowOf(dpm).setActiveAdmin(admin);

        // The work profile's MigrationActivity asks the personal side, which hands over and withdraws.
        Activity personal = Robolectric.buildActivity(MigrationActivity.class, new Intent(MIGRATE)).setup().get();
        assertTrue(personal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(personal).getResultCode());
        Intent handOver = shadowOf(personal).getResultIntent();
        // After the hand-over the personal side has stored status 3, removed itself as admin and
        // sent the withdrawn broadcast, the first broadcast in this test.
        assertEquals(3, new MdmPreferences(context).getMdmStatus());
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("in.pribelix.mdm.DEVICE_WITHDRAWN", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // Now profile owner and started without an action, the activity asks for the hand-over;
        // the request is answered with the handOver intent captured above.
        shadowOf(dpm).setProfileOwner(admin);
        Activity work = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(work).getNextStartedActivityForResult();
        assertEquals(MIGRATE, ask.intent.getAction());
        shadowOf(work).receiveResult(ask.intent, Activity.RESULT_OK, handOver);

        // A fresh MdmPreferences reads what the work side stored from the hand-over. Status 2 here
        // shows it was written again over the 3 the personal side had set.
        MdmPreferences moved = new MdmPreferences(context);
        assertEquals("https://mdm.example.com", moved.getMdm());
        assertEquals("https://checkin.example.com", moved.getCheckin());
        assertEquals("token-1", moved.getToken());
        assertEquals(2, moved.getMdmStatus());
        // Moving the main looper four seconds ahead lets delayed steps after the hand-over run.
        // The activity has then finished and sync work tagged with LibraSyncWorker's class name is
        // queued.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(work.isFinishing());
        assertFalse(WorkManager.getInstance(context).getWorkInfosByTag(LibraSyncWorker.class.getName()).get().isEmpty());
    }

    @Test
    public void uninstallButtonAsksToRemoveTheApp() {
        Activity activity = Robolectric.buildActivity(UninstallActivity.class).setup().get();
        activity.findViewById(R.id.button_signin_uninstall).performClick();
        ShadowLooper.idleMainLooper(); // lets ButterKnife's debouncer, shared by all tests, take taps again
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The delete request names this app's own package as a package: URI.
        assertEquals(Uri.parse("package:" + context.getPackageName()), delete.getData());
    }

    @Test
    public void notSupportedScreenSaysSo() {
        Activity activity = Robolectric.buildActivity(NotSupportedActivity.class).setup().get();
        // The message is found as the first child of the content layout, so reordering that layout
        // would break this lookup.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.not_supported_message),
                ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
