/*
 * Runs the locked-down home screen: a three-column grid lists the apps from
 * MiscUtils.getKioskApplications, refreshed on every resume, and tapping a tile launches that app.
 * System bars are hidden on resume and on each focus change, and the kiosk foreground service is
 * started on each resume. To leave, seven back presses within three seconds of the first either
 * open a PIN dialog or exit at once when no PIN is set. A DEVICE_WITHDRAWN broadcast exits without
 * asking. exitKiosk tears down the activities, the service and the home component, then hands over
 * to LauncherActivity.
 */
package in.pribelix.mdm.ui.kiosk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.LaunchListener;
import in.pribelix.mdm.R;
import in.pribelix.mdm.services.KioskModeForegroundService;
import in.pribelix.mdm.ui.launcher.LauncherActivity;

import app.util.MiscUtils;

import java.util.ArrayList;
import java.util.Set;

public class KioskHomeActivity extends Activity implements LaunchListener {

    /**
     * Package-private because ResetBackPressCountTask writes it; all reads and writes happen on
     * the main thread.
     */
    int backPressCount = 0;
    private KioskApplicationAdapter adapter;
    /**
     * Registered in onCreate and unregistered in onDestroy; this pairing must stay, because
     * unregistering a receiver that was never registered throws.
     */
    private BroadcastReceiver withdrawReceiver = new WithdrawReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_kiosk);

        RecyclerView recyclerView = findViewById(R.id.recyclerView_kiosk);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new KioskApplicationAdapter(this, this);
        recyclerView.setAdapter(adapter);

        // Not exported, so only broadcasts from this app or the system reach the receiver.
        ContextCompat.registerReceiver(
                this,
                withdrawReceiver,
                new IntentFilter("in.pribelix.mdm.DEVICE_WITHDRAWN"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(withdrawReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hide the status bar
        findViewById(android.R.id.content)
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Refresh the package list at every resume
        Set<String> packageNames = MiscUtils.getKioskApplications(this);
        // A null or empty set leaves the adapter's current list in place, so the grid keeps
        // showing the previous apps.
        if (packageNames != null && !packageNames.isEmpty()) {
            adapter.setPackages(new ArrayList<>(packageNames));
        }

        // Start the foreground service
        Intent startIntent = new Intent(this, KioskModeForegroundService.class);
        // Called on every resume; while the service is already running, this delivers another
        // start to the same instance instead of creating a second one.
        ContextCompat.startForegroundService(this, startIntent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplying the flags here hides the bars again after another window, such as the exit
        // dialog, has had focus.
        super.onWindowFocusChanged(hasFocus);

        // Hide the status bar.
        findViewById(android.R.id.content)
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * super is never called, so back never finishes this activity; each press only feeds the
     * counter.
     */
    @Override
    public void onBackPressed() {
        // Only the first press of a burst schedules the reset, so the window runs from that press.
        // Presses from 0 s to 2.5 s reach 7, but a seventh press after 3 s finds the count already
        // reset to 0 and counts as 1.
        if (backPressCount == 0) {
            Handler handler = new Handler();
            handler.postDelayed(new ResetBackPressCountTask(this), 3000);
        }
        backPressCount++;
        if (backPressCount >= 7) {
            // Ask for the admin password
            String password = MiscUtils.getKioskPin(this);
            if (password != null && !password.isEmpty()) {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
                alertDialogBuilder.setTitle(R.string.kiosk_exit_title);
                alertDialogBuilder.setMessage(R.string.kiosk_exit_message);

                final EditText passwordField = new EditText(this);
                passwordField.setInputType(
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                alertDialogBuilder.setView(passwordField);
                // Not cancelable, so back or a touch outside cannot dismiss it; only OK or Cancel
                // close it.
                alertDialogBuilder.setCancelable(false);

                // The listener compares the entered PIN; a wrong PIN just closes the dialog and
                // leaves kiosk mode on.
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new PasswordConfirmListener(this, passwordField, password));
                alertDialogBuilder.setNegativeButton(
                        android.R.string.cancel, new CancelDialogListener());
                alertDialogBuilder.create().show();
            } else {
                exitKiosk();
            }
        }
    }

    final void exitKiosk() {
        // Order matters here. Finishing this task's activities, then stopping the service and
        // disabling this component with DONT_KILL_APP, removes the kiosk as a home target while
        // the process survives. Only then does a new, cleared task show LauncherActivity.
        finishAffinity();
        stopService(new Intent(this, KioskModeForegroundService.class));
        getPackageManager().setComponentEnabledSetting(
                getComponentName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void launchApplication(int index) {
        String packageName = adapter.getPackageAt(index);
        // Returns null when the package is not installed or has no launcher activity, a case the
        // toast reports.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.kiosk_alert_applicationLauncherNotAvailable, Toast.LENGTH_LONG).show();
        }
    }
}
