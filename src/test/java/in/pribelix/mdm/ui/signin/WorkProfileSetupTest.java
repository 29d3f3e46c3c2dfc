/*
 * Opens SignInActivity from an enrolment link on a device where the app owns nothing, then follows
 * the work-profile branch. The set-up fragment sends a managed-profile provisioning request that
 * names the app's admin receiver and carries the link as url_checkin. A successful result leads to
 * a screen whose Next forwards the link into the work profile and finishes the activity. A second
 * test presses the skip button and lands on the authentication step.
 */
package in.pribelix.mdm.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;

@RunWith(RobolectricTestRunner.class)
public class WorkProfileSetupTest {
    /**
     * Passed to provisioning and expected back unchanged on the forwarding intent.
     */
    private static final Uri LINK = Uri.parse("mdm://enrol.example.com/?username=u&password=p");

    private SignInActivity signIn;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Not an owner of anything: a personal device.
        signIn = Robolectric.buildActivity(SignInActivity.class,
                new Intent(context, SignInActivity.class).setData(LINK)).setup().get();
    }

    /** Taps a button; idling lets ButterKnife's debouncer take taps again (it is shared by all tests). */
    private void tap(int id) {
        signIn.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // Idles first, so any fragment transaction started by the last action is committed before
        // the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return signIn.getSupportFragmentManager().findFragmentById(R.id.frame_signin);
    }

    @Test
    public void setsUpAWorkProfileAndHandsOverToIt() {
        assertTrue(shown() instanceof SigninWorkProfileSetupFragment);
        tap(R.id.button_signin_setupWorkProfile);

        // Provisioning is started for a result, so the request comes from the for-result queue,
        // not the plain started-activity queue.
        ShadowActivity.IntentForResult provisioning = shadowOf(signIn).getNextStartedActivityForResult();
        Intent request = provisioning.intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.getAction());
        assertEquals(MDMDeviceAdminReceiver.getComponentName(signIn),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        PersistableBundle adminExtras =
                request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals(LINK.toString(), adminExtras.getString("url_checkin"));

        // receiveResult matches the intent to the pending request and delivers RESULT_OK with no
        // data to the activity, as the provisioning flow does after the profile is created.
        shadowOf(signIn).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(shown() instanceof SigninWorkProfileSuccessfullySetupFragment);
        tap(R.id.button_signin_next);

        Intent open = shadowOf(signIn).getNextStartedActivity();
        assertEquals("in.pribelix.mdm.OPEN_WORK_PROFILE", open.getAction());
        // The forwarding intent targets the platform's ForwardIntentToManagedProfile activity in
        // the android package, which hands it across to the managed profile.
        assertEquals(new ComponentName("android", "com.android.internal.app.ForwardIntentToManagedProfile"),
                open.getComponent());
        assertEquals(LINK, open.getData());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void skippingGoesOnToSignIn() {
        // Skipping is offered below API 29 only; this runs on 35.
        assertEquals(View.GONE, signIn.findViewById(R.id.button_signin_skipWorkProfile).getVisibility());
        // performClick runs the listener even on a GONE view, so the test still reaches the step
        // the button leads to.
        tap(R.id.button_signin_skipWorkProfile);
        assertTrue(shown() instanceof SigninAuthenticationFragment);
    }
}
