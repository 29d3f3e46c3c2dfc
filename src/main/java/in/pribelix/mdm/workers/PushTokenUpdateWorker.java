/*
 * Sends a new push token, given as the PUSH_TOKEN input, to Libra and then, when it is set up, to
 * the Xaas client. The job fails without sending anything when the stored MDM status is not 2 or
 * the token is missing. A Xaas client that is not initialized is skipped, and the job still
 * succeeds.
 */
package in.pribelix.mdm.workers;

import app.privatia.XaasNotInitializedException;
import app.privatia.XaasClient;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.mdm.MdmStatus;
import app.mdm.MdmPreferences;

import mdm.client.MdmClient;

import device.Logger;

// if the push notificaiton ID is changed, then push to Backend
public class PushTokenUpdateWorker extends Worker
{
    public PushTokenUpdateWorker(Context appContext, WorkerParameters params)
    {
        super(appContext, params);
    }

    @Override
    public Result doWork ()
    {
        Context context = getApplicationContext();
        MdmPreferences preferences = new MdmPreferences(context);
        String regId = getInputData().getString("PUSH_TOKEN");
        if (preferences.getMdmStatus() != 2 || regId == null)
        {
            Logger.error("Could not update FCM token with registration status " + MdmStatus.statusNameOrUnknown(preferences.getMdmStatus()));
            // Result.failure means WorkManager does not retry this job.
            return Result.failure();
        }

        Logger.info("Updating new push token to Libra");
        MdmClient mdmClient = new MdmClient(context, preferences.getMdm(), preferences.getCheckin(), preferences.getToken());
        // Libra is updated first, whether or not Xaas is set up.
        mdmClient.updateRegId(regId);
        try
        {
            XaasClient xaasClient = new XaasClient(context);
            xaasClient.updatePushToken(regId);
        }
        catch (XaasNotInitializedException e)
        {
            // do nothing
        }
        return Result.success();
    }
}
