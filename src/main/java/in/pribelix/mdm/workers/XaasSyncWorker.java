/*
 * Runs a Xaas sync as a background job. It trims local data, fetches config, pushes the stored
 * push token and the location-services state, and updates location trackers. It then syncs
 * messages, locations and root state where the client reports those features enabled. Nothing is
 * done when the client is not initialized. Any throwable is logged, and the job always broadcasts
 * the sync action and reports success.
 */
package in.pribelix.mdm.workers;

import app.privatia.XaasNotInitializedException;
import app.privatia.XaasClient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.devicecontrol.LocationTracker;

import device.GpsUtils;
import device.Logger;

public class XaasSyncWorker extends Worker
{
    public XaasSyncWorker(Context appContext, WorkerParameters params)
    {
        super(appContext, params);
    }

    @Override
    public Result doWork ()
    {
        Logger.debug("Syncing with XAAS");
        try
        {
            syncWithXaas(getApplicationContext());
        }
        catch (Throwable t)
        {
            Logger.error("Error occurred when syncing with XAAS");
            t.printStackTrace();
        }
        getApplicationContext().sendBroadcast(new Intent("in.pribelix.mdm.MDM_SYNC"));
        return Result.success();
    }

    private static void syncWithXaas (Context context)
    {
        XaasClient xaasClient;
        try
        {
            xaasClient = new XaasClient(context);
        }
        catch (XaasNotInitializedException e)
        {
            return;
        }
        xaasClient.trimLocalData();
        // Config is fetched before the feature checks below, so those checks run after it.
        xaasClient.fetchConfig();
        SharedPreferences preferences = context.getSharedPreferences("application", Context.MODE_PRIVATE);
        // The token read from the "application" preferences is null when none was stored, and is
        // passed on as it is.
        String token = preferences.getString("fcm.token", null);
        xaasClient.updatePushToken(token);
        boolean locationServicesEnabled = GpsUtils.isLocationEnabled(context);
        xaasClient.updateSendLocationPreference(locationServicesEnabled);
        LocationTracker.updateAllTrackers(context);
        if (xaasClient.isMessageEnabled())
        {
            // Messages are pulled from the server before local messages are synced.
            xaasClient.pullMessages();
            xaasClient.syncMessages();
        }
        if (xaasClient.isLocationCheckEnabled())
        {
            xaasClient.syncLocations();
        }
        if (xaasClient.isJailbreakCheckEnabled())
        {
            xaasClient.syncRootState();
        }
    }
}
