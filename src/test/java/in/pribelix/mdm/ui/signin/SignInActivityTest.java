/*
 * Drives SignInActivity end to end under Robolectric against a StandInServer that accepts KEY and
 * CODE. It reaches the screen three ways: through LauncherActivity as the home screen would, from
 * a deep link, and by zero-touch check-in. Each test sets up the device role it needs on the
 * shadow DevicePolicyManager, fills in the form through signIn and runs the main looper until the
 * app stores a token or shows an error. Outcomes are read from MdmPreferences, from the tokens the
 * server issued and from the fragment in R.id.frame_signin. Each test that needs a server starts
 * it and installs its socket factory, and tearDown stops the server only if one is still running.
 */
package in.pribelix.mdm.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.time.Duration;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import app.mdm.MdmPreferences;
import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.MainLooper;
import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.launcher.LauncherActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in server speaks, breaks with Conscrypt first
public class SignInActivityTest {

    /**
     * The key and code the server is started with; the second test shows that the same key with a
     * different code is refused.
     */
    private static final String KEY = "key-4711";
    private static final String CODE = "code-0815";

    private Application app;
    private ShadowDevicePolicyManager dpm;
    private ComponentName admin;
    /**
     * Null in tests that never start a server, and set back to null by a test that stops it
     * itself, so tearDown does not stop it twice.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Initialised before any activity is built, so WorkManager calls made during sign-in reach
        // the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        // The app's admin component, which individual tests make device owner or profile owner
        // before launching the screen.
        admin = MDMDeviceAdminReceiver.getComponentName(app);
        // An owner grants these to itself through DevicePolicyManager on a device.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        // Lets ButterKnife's click debouncer (static state) take taps again in the next test.
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(int port) throws Exception {
        server = StandInServer.start(port, KEY, CODE);
        // Installed as the process-wide default, so every HttpsURLConnection the app opens
        // afterwards uses the server's socket factory and can complete its TLS handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
    }

    /** Starts the app as the home screen does: LauncherActivity, then the screen it opens. */
    private SignInActivity launch() {
        // setup() runs the launcher through create, start and resume. The intent it starts is
        // taken from the shadow's queue and used unchanged to build SignInActivity, so the sign-in
        // screen sees whatever extras the launcher put in it.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return Robolectric.buildActivity(SignInActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static Fragment shown(SignInActivity activity) {
        // Reflects only committed fragment transactions, which is why the helpers idle the main
        // looper after a tap before checking.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_signin);
    }

    private static void signIn(SignInActivity activity, String key, String code, String region) {
        ((EditText) activity.findViewById(R.id.edittext_signin_key)).setText(key);
        ((EditText) activity.findViewById(R.id.edittext_signin_code)).setText(code);
        Spinner regions = activity.findViewById(R.id.spinner_signin_region);
        // With a null region nothing matches, because equals(null) is false, and the spinner
        // selection is left as it is. If two entries share the name, the later index ends up
        // selected.
        for (int i = 0; i < regions.getCount(); i++) {
            if (regions.getItemAtPosition(i).toString().equals(region)) {
                regions.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle(); // a tap a frame after the last one
        activity.findViewById(R.id.button_signin_next).performClick();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock by whole seconds and runs every task that falls due, so
        // delayed screen changes are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** As device owner, from the start through the device set-up step to the sign-in screen. */
    private SignInActivity signInScreen() {
        // As device owner with no zero-touch URL stored, the flow opens on the device set-up step,
        // which the assertion below checks.
        dpm.setDeviceOwner(admin);
        SignInActivity activity = launch();
        assertTrue(shown(activity) instanceof SigninDeviceSetupFragment);
        activity.findViewById(R.id.button_signin_next).performClick();
        // Commits the fragment change started by Next, so the authentication step can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SigninAuthenticationFragment);
        return activity;
    }

    @Test
    public void keyAndCodeEnrolTheDeviceAndStoreItsToken() throws Exception {
        startServer(8443);
        SignInActivity activity = signInScreen();
        // The developer command goes first, with an empty code and a null region, so the spinner
        // is not touched. The real sign-in then selects the region named Local.
        signIn(activity, "command#regions", "", null);
        signIn(activity, KEY, CODE, "Local");
        MdmPreferences preferences = new MdmPreferences(app);
        // The check-in does not finish within the click, so idleUntil keeps running the main
        // looper until a non-empty token has been saved.
        MainLooper.idleUntil(() -> !preferences.getToken().isEmpty());

        // A one-element list: the server issued exactly one token during this sign-in, and it is
        // the one stored.
        assertEquals(server.tokens(), Collections.singletonList(preferences.getToken()));
        assertEquals("https://" + server.host() + "/mdm", preferences.getMdm());
        assertTrue(MdmPreferences.isRegistered(app));
        // Seven seconds on the looper clock is enough for the screen to move from authentication
        // to the completion step.
        idleFor(7);
        assertTrue(shown(activity) instanceof SigninCompleteFragment);

        // Finishing the sign-in ends the lock task mode that the set-up ran in.
        activity.startLockTask();
        activity.findViewById(R.id.button_signin_next).performClick();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, app.getSystemService(ActivityManager.class).getLockTaskModeState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongCodeAndAnUnreachableServerShowTheirErrors() throws Exception {
        startServer(8443);
        SignInActivity activity = signInScreen();
        signIn(activity, "command#regions", "", null);
        signIn(activity, KEY, "wrong", "Local");
        EditText key = activity.findViewById(R.id.edittext_signin_key);
        // Waits for the error the failed check-in puts on the key field.
        MainLooper.idleUntil(() -> key.getError() != null);
        assertEquals(app.getString(R.string.signin_authentication_failed), key.getError().toString());
        // The Next button is enabled again, so the user can submit corrected values.
        assertTrue(activity.findViewById(R.id.button_signin_next).isEnabled());

        server.stop();
        server = null;
        signIn(activity, KEY, CODE, "Local");
        MainLooper.idleUntil(() -> key.getError() != null);
        // With the server stopped, the same form now reports a server error rather than an
        // authentication failure.
        assertEquals(app.getString(R.string.signin_server_error), key.getError().toString());
        assertTrue(new MdmPreferences(app).getToken().isEmpty());
    }

    @Test
    public void developerCommandsActOnTheDevicePolicyManagerOnlyInADebuggableBuild() {
        SignInActivity activity = signInScreen();
        signIn(activity, "command#wipe", "", null);
        // The build is not debuggable yet, so command#wipe must not reach DevicePolicyManager.
        assertEquals(0, dpm.getWipeCalledTimes());

        // The flag is changed on the live ApplicationInfo, so the next submission sees a
        // debuggable build without the activity being rebuilt.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        signIn(activity, "command#wipe", "", null);
        assertEquals(1, dpm.getWipeCalledTimes());
        signIn(activity, "command#clear", "", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkAddsItsHostToTheRegionsAndEnrols() throws Exception {
        startServer(0);
        // As profile owner, the activity is opened directly by the link rather than through the
        // launcher.
        dpm.setProfileOwner(admin);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mdm://" + server.host() + "?username=" + KEY + "&password=" + CODE));
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(SignInActivity.class.getName(), handler.activityInfo.name);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class,
                link.setClassName(app, handler.activityInfo.name)).setup().get();

        MdmPreferences preferences = new MdmPreferences(app);
        // Sign-in starts from the link's username and password alone; no form is filled in.
        MainLooper.idleUntil(() -> !preferences.getToken().isEmpty());

        assertEquals(server.tokens(), Collections.singletonList(preferences.getToken()));
        Spinner regions = activity.findViewById(R.id.spinner_signin_region);
        // The link's host has been added to the regions and is the one selected.
        assertEquals(server.host(), regions.getSelectedItem().toString());
    }

    @Test
    public void zeroTouchEnrolsAndItsRetryRunsAfterAnError() throws Exception {
        startServer(0);
        dpm.setDeviceOwner(admin);
        // The same value is later allowed on the server as the device serial.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("358240051111110");
        // Committed synchronously before the launcher runs, so the zero-touch check-in URL is
        // already stored when the flow picks its first step.
        app.getSharedPreferences("application", Context.MODE_PRIVATE).edit()
                .putString("zerotouch_url_checkin_key", "https://" + server.host() + "/enroll/profile").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityController<SignInActivity> controller =
                Robolectric.buildActivity(SignInActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        assertTrue(shown(controller.get()) instanceof SigninZeroTouchFragment);

        // The serial is not known to the server yet: refused.
        View retry = controller.get().findViewById(R.id.retry_enroll_button);
        // The retry button appears once the first check-in has been answered.
        MainLooper.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.signin_authentication_failed),
                ((TextView) controller.get().findViewById(R.id.error_message_textview)).getText().toString());
        assertTrue(new MdmPreferences(app).getToken().isEmpty());

        // The screen is turned after the error and again while the retry checks in.
        server.allowSerial("358240051111110");
        controller.recreate();
        // The button is looked up on the recreated activity, since the earlier view belongs to the
        // destroyed one.
        controller.get().findViewById(R.id.retry_enroll_button).performClick();
        controller.recreate();
        MdmPreferences preferences = new MdmPreferences(app);
        MainLooper.idleUntil(() -> !preferences.getToken().isEmpty());
        // Only the stored token is in the list: the refused attempt issued none, and recreating
        // the activity while the retry ran still left a single successful check-in.
        assertEquals(server.tokens(), Collections.singletonList(preferences.getToken()));
        idleFor(7);
        assertTrue(shown(controller.get()) instanceof SigninCompleteFragment);
    }
}
