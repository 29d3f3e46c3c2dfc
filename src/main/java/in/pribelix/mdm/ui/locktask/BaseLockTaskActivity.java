package in.pribelix.mdm.ui.locktask;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import device.Logger;

import in.pribelix.mdm.R;

/**
 * Home screen of the admin lock (PolicyController.setLockTaskMode). It runs the task in lock task
 * mode and shows the message it was started with. An intent with the "stop" extra ends lock task
 * mode and closes it. While it is shown it keeps the device's last location for the server.
 */
public abstract class BaseLockTaskActivity extends AppCompatActivity implements LocationListener {

    private static Location lastLocation = null;

    private TextView messageView;

    /** The last location seen while a lock task screen was shown, or null. */
    public static Location getLastLocation() {
        return lastLocation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_task);
        messageView = findViewById(R.id.lock_task_message);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** Either stops the lock, or starts it and shows the message (a null message keeps the current one). */
    protected void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("stop", false)) {
            Logger.debug("Stopping lock task mode");
            stopLockTask();
            finish();
            return;
        }
        String message = intent.getStringExtra("message");
        if (message != null) {
            messageView.setText(message);
        }
        startLockTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
            locationManager.requestLocationUpdates(provider, 60000L, 0f, this);
        }
    }

    @Override
    protected void onStop() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onStop();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onBackPressed() {
        // Back must not close the lock screen: finishing the task's last activity would end lock
        // task mode.
    }
}
