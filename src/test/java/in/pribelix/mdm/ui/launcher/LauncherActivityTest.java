/*
 * Robolectric tests of how the launcher routes on the stored MDM status, and of how the main and
 * sign-in screens swap fragments from their menus. Each test sets the status through
 * MdmPreferences, lets the launcher finish and start its next activity, then builds that activity
 * from the captured intent and checks which fragment fills its frame. Before each test the test
 * WorkManager is initialised, so code that calls WorkManager.getInstance finds a synchronous
 * instance ready.
 */
package in.pribelix.mdm.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.cosu.ApplicationListFragment;
import app.mdm.MdmPreferences;
import app.message.MessageFragment;
import app.policy2.PoliciesFragment;
import in.pribelix.mdm.ui.about.AboutFragment;
import in.pribelix.mdm.ui.kiosk.KioskSetupFragment;
import in.pribelix.mdm.ui.wear.WearFragment;
import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.main.MainActivity;
import in.pribelix.mdm.ui.main.dashboard.DashboardFragment;
import in.pribelix.mdm.ui.signin.SignInActivity;
import in.pribelix.mdm.ui.signin.SigninWorkProfileSetupFragment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    /**
     * Runs the launcher through setup, requires that it has already called finish, and returns the
     * intent it started next.
     */
    private Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensTheFirstSignInStep() {
        Intent next = launch();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // With no status stored, the sign-in activity built from the launcher's intent shows the
        // work-profile setup step first in frame_signin.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        Fragment shown = signIn.getSupportFragmentManager().findFragmentById(R.id.frame_signin);
        assertTrue(shown instanceof SigninWorkProfileSetupFragment);
    }

    @Test
    public void registeredDeviceOpensTheDashboardAndRedirectsOpenTheirScreens() {
        // Status 2 is the value the launcher maps to MainActivity, as the next assert checks.
        new MdmPreferences(context).setMdmStatus(2);
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shownIn(next) instanceof DashboardFragment);
        // putExtra changes this same intent, so the second call replaces the "Redirect" value
        // rather than adding one. Each shownIn builds a fresh MainActivity, and the extra picks
        // its first fragment instead of the dashboard.
        assertTrue(shownIn(next.putExtra("Redirect", "Message")) instanceof MessageFragment);
        assertTrue(shownIn(next.putExtra("Redirect", "Application")) instanceof ApplicationListFragment);
    }

    /**
     * Builds a new MainActivity from the intent through setup and returns whatever fragment sits
     * in frame_main at that point.
     */
    private static Fragment shownIn(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }

    @Test
    public void everyMenuScreenOpens() {
        new MdmPreferences(context).setMdmStatus(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // screens and items are parallel arrays: item i must put screens[i] into frame_main, so
        // both must keep the same length and order. The dashboard comes last, so going back to it
        // from another screen is covered too.
        Class<?>[] screens = {MessageFragment.class, ApplicationListFragment.class, PoliciesFragment.class,
                KioskSetupFragment.class, AboutFragment.class, DashboardFragment.class};
        int[] items = {R.id.action_messages, R.id.action_applications, R.id.action_policies,
                R.id.action_kiosk, R.id.action_about, R.id.action_dashboard};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            // Fragment transactions run on the main looper, so it is drained before each check;
            // without this the frame could still hold the previous fragment.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.frame_main).getClass());
        }

        // The sign-in activity has its own menu with about and wear items, checked against
        // frame_signin rather than frame_main.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AboutFragment.class, signIn.getSupportFragmentManager().findFragmentById(R.id.frame_signin).getClass());
        signIn.onOptionsItemSelected(new RoboMenuItem(R.id.action_wear));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WearFragment.class, signIn.getSupportFragmentManager().findFragmentById(R.id.frame_signin).getClass());
    }

    @Test
    public void uninstallAndNotSupportedStatusesOpenTheirScreens() {
        // Each status is stored before its own launch: 3 routes to the uninstall screen and 5 to
        // the not-supported one, both named here by class-name string.
        new MdmPreferences(context).setMdmStatus(3);
        assertEquals("in.pribelix.mdm.ui.misc.UninstallActivity", launch().getComponent().getClassName());
        new MdmPreferences(context).setMdmStatus(5);
        assertEquals("in.pribelix.mdm.ui.misc.NotSupportedActivity", launch().getComponent().getClassName());
    }
}
