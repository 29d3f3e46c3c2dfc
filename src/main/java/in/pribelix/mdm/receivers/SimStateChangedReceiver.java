package in.pribelix.mdm.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.mdm.MdmPreferences;

import com.google.android.gms.location.LocationServices;

import device.Logger;

import location.LastLocationListener;

/**
 * Told of SIM changes and of the device shutting down (registered by ReceiverRegistry). On a
 * registered device the last known location is saved at that moment, so the place where a SIM
 * was swapped or the device was switched off is kept and uploaded with the next sync.
 */
public class SimStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("Device event: " + intent.getAction() + " " + intent.getStringExtra("ss"));
        if (MdmPreferences.isRegistered(context)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                    .addOnSuccessListener(new LastLocationListener(context.getApplicationContext()));
        }
    }
}
