/*
 * Hosts the sign-in pages in the frame_signin container and keeps the window visible over the lock
 * screen. On first creation it picks the starting page from the ownership state. A non-owner app
 * gets work-profile setup and a profile owner gets authentication. Other owners get zero-touch or
 * device setup, depending on whether a check-in URL is known. Later pages go through showFragment,
 * which pushes back stack entries. Back presses, the About and Wear toolbar entries, and the
 * completion page shown on resume once MdmPreferences reports registration all swap pages in that
 * same container.
 */
package in.pribelix.mdm.ui.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.DevicePolicyUtils;

import device.Logger;

import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.about.AboutFragment;
import in.pribelix.mdm.ui.wear.WearFragment;

import app.mdm.MdmPreferences;

public class SignInActivity extends AppCompatActivity {

    /**
     * Id of the last toolbar item tapped, or -1. It stops the page already showing from opening
     * again, and it is reset on back so that item works again.
     */
    private int selectedMenuItem = -1;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);

        // setShowWhenLocked exists only from O_MR1, so older releases use the matching window
        // flag, and that path also dismisses the keyguard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        } else {
            setShowWhenLocked(true);
        }

        // After recreation the fragment manager restores the existing page, so adding one here
        // would put a second page into the frame.
        if (savedInstanceState != null) {
            return;
        }

        final Fragment fragment;

        if (!DevicePolicyUtils.isAnyOwnerApp(this)) {
            fragment = new SigninWorkProfileSetupFragment();
        } else {
            if (DevicePolicyUtils.isProfileOwner(this)) {
                fragment = new SigninAuthenticationFragment();
            } else {
                String url = getIntent().getDataString();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("application", Context.MODE_PRIVATE);
                // ProvisioningSuccessActivity writes this key, so zero-touch is chosen even when
                // this launch carries no data URI.
                String urlCheckinStr = prefs.getString("zerotouch_url_checkin_key", null);

                if (url != null || urlCheckinStr != null) {
                    fragment = new SigninZeroTouchFragment();
                    // Only the host is logged, the query carries the credentials
                    Logger.debug("Zero-Touch enrollment host: " + (url != null ? Uri.parse(url).getHost() : null));
                } else {
                    fragment = new SigninDeviceSetupFragment();
                }
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_signin, fragment);
        transaction.commit();
    }

    public final void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Each call pushes one back stack entry, which onBackPressed later pops to reach the
        // previous page.
        transaction.setReorderingAllowed(true);
        transaction.replace(R.id.frame_signin, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public final void onBackPressed() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() == 0) {
            // Navigation back history empty
            return;
        }

        final Fragment fragment = fragmentManager.findFragmentById(R.id.frame_signin);

        if (fragment instanceof SigninCompleteFragment) {
            // Disallow back
            return;
        }

        selectedMenuItem = -1;
        // The count is above zero here, so super pops the top entry.
        super.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_signin_toolbar, menu);
        // Hide the wear menu entry in fully managed mode
        menu.findItem(R.id.action_wear).setVisible(!DevicePolicyUtils.isDeviceOwner(this));
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = null;

        switch (item.getItemId()) {
            case R.id.action_about:
                // A tap on the item whose page is already showing creates nothing, so repeated
                // taps do not pile up back stack entries.
                if (selectedMenuItem != R.id.action_about) {
                    fragment = new AboutFragment();
                }
                break;

            case R.id.action_wear:
                if (selectedMenuItem != R.id.action_wear) {
                    fragment = new WearFragment();
                }
                break;
        }

        if (fragment != null) {
            showFragment(fragment);
        }

        // Recorded even when no page was shown, including for ids outside the switch.
        selectedMenuItem = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Checked on every resume, not only on creation. Each resume while registered pushes
        // another completion page.
        if (MdmPreferences.isRegistered(this)) {
            final Fragment fragment = new SigninCompleteFragment();
            showFragment(fragment);
        }
    }
}
