/*
 * Hosts one fragment at a time in frame_main and switches it from the toolbar menu.
 * selectedMenuItem holds the id of the menu item whose screen is shown. onCreate sets that id for
 * the first screen, and onOptionsItemSelected compares against it, so choosing the current item
 * again does nothing. A notification can pick the first screen through the "Redirect" extra.
 */
package in.pribelix.mdm.ui.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.cosu.ApplicationListFragment;
import app.devicecontrol.NotificationHelper;
import app.message.MessageFragment;
import app.policy2.PoliciesFragment;

import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.about.AboutFragment;
import in.pribelix.mdm.ui.kiosk.KioskSetupFragment;
import in.pribelix.mdm.ui.main.dashboard.DashboardFragment;

/**
 * The enrolled device's screens: dashboard, inbox, app catalog, policies, kiosk set-up and about.
 * The extra "Redirect" ("Message" or "Application") of a notification opens that screen first.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Starts at -1, which matches no menu id. It is not saved across recreation, so after a
     * restore the first menu choice always rebuilds its screen, even the one already shown.
     */
    private int selectedMenuItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs on every create, including recreation, because it comes before the early return.
        NotificationHelper.startAdminService(this);

        // On recreation the fragment manager restores the fragment that was shown, and adding
        // another here would stack a second one in frame_main.
        if (savedInstanceState != null) {
            return;
        }

        // Example: "Message" opens the inbox and marks action_messages, and "Application" opens
        // the app catalog. A missing or unknown value opens the dashboard.
        String redirect = getIntent().getStringExtra("Redirect");
        final Fragment fragment;
        if ("Message".equals(redirect)) {
            fragment = new MessageFragment();
            selectedMenuItem = R.id.action_messages;
        } else if ("Application".equals(redirect)) {
            fragment = new ApplicationListFragment();
            selectedMenuItem = R.id.action_applications;
        } else {
            fragment = new DashboardFragment();
            selectedMenuItem = R.id.action_dashboard;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_main, fragment);
        transaction.commit();
    }

    /**
     * Replaces, rather than adds, so frame_main holds a single fragment. Nothing is put on the
     * back stack, so Back does not return to the previous screen.
     */
    public final void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);
        transaction.replace(R.id.frame_main, fragment);
        transaction.commit();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_toolbar, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = null;
        // Ids that are not in the switch also leave fragment null, so the screen and
        // selectedMenuItem stay as they are.
        if (item.getItemId() != selectedMenuItem) {
            switch (item.getItemId()) {
                case R.id.action_dashboard:
                    fragment = new DashboardFragment();
                    break;
                case R.id.action_messages:
                    fragment = new MessageFragment();
                    break;
                case R.id.action_applications:
                    fragment = new ApplicationListFragment();
                    break;
                case R.id.action_policies:
                    fragment = new PoliciesFragment();
                    break;
                case R.id.action_kiosk:
                    fragment = new KioskSetupFragment();
                    break;
                case R.id.action_about:
                    fragment = new AboutFragment();
                    break;
            }
        }

        if (fragment != null) {
            showFragment(fragment);
            selectedMenuItem = item.getItemId();
        }

        // Returns the superclass's answer even when a screen was switched.
        return super.onOptionsItemSelected(item);
    }
}
