/*
 * Exercises kiosk mode from the main screen's kiosk menu and from KioskHomeActivity. setUp makes
 * the app's admin receiver an active admin and installs one launchable and one non-launchable
 * package. It then applies an InstallPolicy with PIN 1234 that lists both packages. enterKiosk
 * enables the kiosk home component and starts it with a HOME intent. Tests then press back, answer
 * the PIN dialog or send the withdrawal broadcast. assertLeft checks that leaving stops the
 * foreground service, disables the home component and restarts LauncherActivity in a new, cleared
 * task. idleFor moves the looper clock to test the back-press time window.
 */
package in.pribelix.mdm.ui.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.mdm.MdmPreferences;
import app.policy.PolicyController;
import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;
import in.pribelix.mdm.services.KioskModeForegroundService;
import in.pribelix.mdm.ui.launcher.LauncherActivity;
import in.pribelix.mdm.ui.main.MainActivity;

/** Kiosk mode from the app's own entry points, on a policy applied as the server's InstallPolicy. */
@RunWith(RobolectricTestRunner.class)
public class KioskModeTest {

    private Application app;
    private PackageManager pm;
    /**
     * Kiosk home component; its enabled state decides whether a HOME intent resolves to
     * KioskHomeActivity.
     */
    private final ComponentName home = new ComponentName("in.pribelix.mdm", KioskHomeActivity.class.getName());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        new MdmPreferences(app).setMdmStatus(2);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(MDMDeviceAdminReceiver.getComponentName(app));
        install("com.example.notes", "Notes", true);
        // Installed without a launcher activity, so the kiosk lists it but cannot start it.
        install("com.example.service", "Service", false);
        applyPolicy("{\"command\":\"InstallPolicy\",\"KioskPIN\":\"1234\","
                + "\"KioskApplications\":[\"com.example.notes\",\"com.example.service\"]}");
    }

    /**
     * nonLocalizedLabel gives the name the grid shows. For a launchable package, a Main activity
     * with a MAIN/LAUNCHER filter is added so launcher-intent lookups for that package resolve.
     */
    private void install(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
    }

    private void applyPolicy(String json) throws Exception {
        // The policy goes straight to PolicyController, as a server command would reach it. Idling
        // afterwards runs whatever the policy posted to the main looper.
        new PolicyController(app).applyPolicy(new JSONObject(json));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enables kiosk mode as the user does, and starts the kiosk home as the system then does. */
    private KioskHomeActivity enterKiosk() {
        // The component is enabled first, as the setup screen would do, so the HOME intent can
        // resolve to it.
        pm.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        KioskHomeActivity kiosk = Robolectric.buildActivity(KioskHomeActivity.class, homeIntent).setup().visible().get();
        idle();
        return kiosk;
    }

    /**
     * Presses are made back to back with no looper time passing, so they all fall into one
     * counting window.
     */
    private static void pressBack(KioskHomeActivity kiosk, int times) {
        for (int i = 0; i < times; i++) {
            kiosk.onBackPressed();
        }
    }

    private void assertLeft(KioskHomeActivity kiosk) {
        assertTrue(kiosk.isFinishing());
        // Leaving must stop exactly the kiosk foreground service, which is the next stopped
        // service recorded.
        assertEquals(KioskModeForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(home));
        Intent next = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so any extra flag on the launcher
        // intent fails this.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    private static void enterPin(Dialog dialog, String pin) {
        // The PIN goes into the first EditText in the dialog's view tree, then the positive button
        // is clicked and the looper idled so the answer is handled.
        findEditText(dialog.getWindow().getDecorView()).setText(pin);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches depth first in child order and returns the first EditText, or null when the tree
     * has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Non-group views skip the loop and fall through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void setupScreenOpensUsageAccessAndEnablesTheKioskHome() {
        // MainActivity is built from the launcher's next started intent.
        Intent main = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
        shadowOf(activity).clickMenuItem(R.id.action_kiosk);
        idle();

        activity.findViewById(R.id.button_kiosk_grantUsageAccess).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        idle();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Before the enable button, no activity answers HOME, so the kiosk home component starts
        // disabled.
        assertNull(pm.resolveActivity(homeIntent, 0));
        activity.findViewById(R.id.button_kiosk_enable).performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The enable button must both open the home settings screen and enable the component,
        // after which HOME resolves to KioskHomeActivity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home));
        assertEquals(KioskHomeActivity.class.getName(), pm.resolveActivity(homeIntent, 0).activityInfo.name);
        idle();
    }

    @Test
    public void kioskHomeShowsThePolicyAppsLaunchesThemAndHoldsBack() {
        KioskHomeActivity kiosk = enterKiosk();
        // Entering kiosk starts the foreground service. It is built from that intent to check that
        // it posts a foreground notification.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KioskModeForegroundService.class.getName(), service.getComponent().getClassName());
        KioskModeForegroundService running = Robolectric.buildService(KioskModeForegroundService.class, service)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(running).getLastForegroundNotification());

        RecyclerView grid = kiosk.findViewById(R.id.recyclerView_kiosk);
        // Both policy packages appear, the non-launchable one included.
        assertEquals(2, grid.getChildCount());
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            String name = ((TextView) cell.findViewById(R.id.textView_kioskApplication_name)).getText().toString();
            assertNotNull(((ImageView) cell.findViewById(R.id.imageView_kioskApplication_icon)).getDrawable());
            cell.performClick();
            Intent started = shadowOf(kiosk).getNextStartedActivity();
            if (name.equals("Notes")) {
                assertEquals("com.example.notes", started.getComponent().getPackageName());
            } else {
                assertEquals("Service", name);
                // The non-launchable app starts nothing and only shows the not-available toast.
                assertNull(started);
                assertEquals(app.getString(R.string.kiosk_alert_applicationLauncherNotAvailable),
                        ShadowToast.getTextOfLatestToast());
            }
        }
        pressBack(kiosk, 1);
        // A single back press must not leave the kiosk.
        assertFalse(kiosk.isFinishing());
    }

    @Test
    public void sevenQuickBackPressesAndTheRightPinLeaveKiosk() {
        KioskHomeActivity kiosk = enterKiosk();
        // Seven quick presses open the PIN dialog, and the right PIN leads to the full leave
        // checks.
        pressBack(kiosk, 7);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        enterPin(dialog, "1234");
        assertLeft(kiosk);
    }

    @Test
    public void withdrawalBroadcastLeavesKiosk() {
        KioskHomeActivity kiosk = enterKiosk();
        // The withdrawal broadcast leaves kiosk mode without asking for the PIN.
        app.sendBroadcast(new Intent("in.pribelix.mdm.DEVICE_WITHDRAWN"));
        idle();
        assertLeft(kiosk);
    }

    @Test
    public void wrongPinStaysAndNoPinLeavesAtOnce() throws Exception {
        KioskHomeActivity kiosk = enterKiosk();
        pressBack(kiosk, 7);
        enterPin(ShadowDialog.getLatestDialog(), "4321");
        // A wrong PIN keeps the kiosk running: it does not finish, starts nothing and leaves the
        // home component enabled.
        assertFalse(kiosk.isFinishing());
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home));

        // The new policy has no KioskPIN. Resetting ShadowDialog forgets the earlier dialog, and
        // the 3 s wait lets the old press window lapse. The next seven presses must then leave at
        // once with no dialog.
        applyPolicy("{\"command\":\"InstallPolicy\",\"KioskApplications\":[\"com.example.notes\"]}");
        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pressBack(kiosk, 7);
        assertNull(ShadowDialog.getLatestDialog());
        assertLeft(kiosk);
    }

    @Test
    public void onlySevenPressesWithinThreeSecondsOfTheFirstCount() {
        KioskHomeActivity kiosk = enterKiosk();
        // Six presses stay short of seven. After 3 s the count restarts, so four more give 4, not
        // 10. After another 3 s, three presses give 3 and no dialog. Four more within the same
        // window make 7 and show the dialog.
        pressBack(kiosk, 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pressBack(kiosk, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pressBack(kiosk, 3);
        assertNull(ShadowDialog.getLatestDialog());
        pressBack(kiosk, 4);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
