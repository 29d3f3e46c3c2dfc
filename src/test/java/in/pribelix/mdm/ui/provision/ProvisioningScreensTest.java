/*
 * Robolectric tests of the screens the system starts while setting the app up as device or profile
 * owner. GetProvisioningModeActivity answers the mode from the admin extras bundle. The
 * post-Android 10 success screen applies owner settings once and passes the check-in URL from
 * those extras to SignInActivity. The pre-Android 10 one sets profile-owner restrictions and
 * returns OK. setUp fetches the admin component and the system services the checks use, and calls
 * PlayHosts.currentDevice before each test.
 */
package in.pribelix.mdm.ui.provision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.os.UserManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.apps.work.dpcsupport.PlayHosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.ui.signin.SignInActivity;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningScreensTest {
    /**
     * Check-in URL given in the admin extras; the test expects it unchanged both in the sign-in
     * intent's data and in saved preferences.
     */
    private static final String CHECKIN_URL = "mdm://enrol.example.com/?username=u&password=p";

    private Context context;
    private ComponentName admin;
    private DevicePolicyManager dpm;
    private UserManager users;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        admin = MDMDeviceAdminReceiver.getComponentName(context);
        dpm = context.getSystemService(DevicePolicyManager.class);
        users = context.getSystemService(UserManager.class);
        PlayHosts.currentDevice(context);
    }

    /**
     * Wraps one key/value pair in the PersistableBundle that the system passes as
     * EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE.
     */
    private static Intent withAdminExtras(String action, String key, String value) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(key, value);
        return new Intent(action).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    }

    @Test
    public void answersTheProvisioningModeFromTheAdminExtras() {
        String action = DevicePolicyManager.ACTION_GET_PROVISIONING_MODE;
        // "provisioning_mode" set to "work_profile" yields the managed-profile mode; with no
        // extras the answer is fully managed device.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                modeAnswered(withAdminExtras(action, "provisioning_mode", "work_profile")));
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                modeAnswered(new Intent(action)));
    }

    /**
     * Runs the activity, requires that it finished with RESULT_OK, and returns
     * EXTRA_PROVISIONING_MODE from its result. -1 stands for a missing extra, so it fails either
     * equality check.
     */
    private static int modeAnswered(Intent intent) {
        Activity activity = Robolectric.buildActivity(GetProvisioningModeActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1);
    }

    @Test
    public void deviceOwnerIsProvisionedOnceAndContinuesToSignInWithTheCheckinUrl() throws Exception {
        // Device ownership is set before the screen starts, so the screen runs as device owner.
        shadowOf(dpm).setDeviceOwner(admin);
        Intent compliance = withAdminExtras(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, "url_checkin", CHECKIN_URL);
        Activity screen = Robolectric.buildActivity(PostAndroid10ProvisioningSuccessActivity.class, compliance)
                .setup().get();

        // The screen starts sign-in for a result and stays open until that result arrives.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(CHECKIN_URL, signIn.intent.getDataString());
        // The URL is also stored under zerotouch_url_checkin_key in the "application" preferences.
        assertEquals(CHECKIN_URL, context.getSharedPreferences("application", Context.MODE_PRIVATE)
                .getString("zerotouch_url_checkin_key", null));
        // One of the owner settings applied bars debugging features for the user.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        // The managed-configurations proxy knows the admin it sets restrictions through.
        assertEquals(admin.flattenToString(), context.getSharedPreferences(
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", Context.MODE_PRIVATE)
                .getString("managed_configurations_admin_component", null));
        // The working environment for managed Google Play is prepared in the background.
        PlayHosts.waitUntil(() -> dpm.getApplicationRestrictions(admin, "com.google.android.gms")
                .getBoolean("enableWorkAccountAdmin"));

        // ...and leaves the app's lock task allowlist in place.
        assertArrayEquals(new String[] {context.getPackageName()}, dpm.getLockTaskPackages(admin));
        // Once sign-in returns OK, the screen finishes with OK itself.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Provisioning runs once: a second start leaves the settings made since then alone.
        dpm.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
        // The restriction is cleared before the second start, so finding it still cleared proves
        // provisioning did not run again.
        Robolectric.buildActivity(PostAndroid10ProvisioningSuccessActivity.class, compliance).setup();
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
    }

    @Test
    public void profileOwnerIsProvisionedAndReturnsToTheSystem() {
        shadowOf(dpm).setProfileOwner(admin);
        Activity screen = Robolectric.buildActivity(PreAndroid10ProvisioningSuccessActivity.class,
                new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)).setup().get();

        // The pre-Android 10 screen finishes with OK at once and starts no other activity, unlike
        // the device-owner screen, which opens sign-in.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The profile-owner run bars installs from unknown sources.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
    }
}
