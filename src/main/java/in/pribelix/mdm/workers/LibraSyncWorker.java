/*
 * Runs one sync round with the Libra MDM server, and only when the stored MDM status equals 2. It
 * first stores the DID and host it gets from Libra in the "xaas" shared preferences. It then
 * loops: it reports the last command's result and receives the next command, until the server
 * returns none. Each command is dispatched by name to policy, provisioning, Wi-Fi, location,
 * catalog or remote-control helpers, and its outcome becomes a CommandResult. Erase and withdraw
 * send their own status and end the loop.
 */
package in.pribelix.mdm.workers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import util.RemoteControlClient;
import app.util.DevicePolicyUtils;

import app.policy.PolicyController;
import app.policy.DeviceInfoCollector;
import app.policy.ComplianceNotifier;

import app.devicecontrol.NotificationHelper;

import app.cosu.CatalogDbHelper;
import app.cosu.SilentInstaller;

import app.mdm.MdmPreferences;

import app.provisioning.ManagedProvisioning;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import device.Logger;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.locktask.BaseLockTaskActivity;

import location.LastLocationListener;

import mdm.client.Command;
import mdm.client.CommandResult;
import mdm.client.MdmClient;

import wifi.WifiNetworkManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraSyncWorker extends Worker {
    public LibraSyncWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Catching Throwable keeps a failed round from failing the job. The sync broadcast is sent and
     * success returned in every case, so WorkManager schedules no retry.
     */
    @Override
    public Result doWork() {
        Logger.debug("Syncing with Libra");
        try {
            syncWithLibra();
        } catch (Throwable t) {
            Logger.error("Error occurred when syncing with Libra");
            t.printStackTrace();
        }
        getApplicationContext().sendBroadcast(new Intent("in.pribelix.mdm.MDM_SYNC"));
        return Result.success();
    }

    private void syncWithLibra() {
        MdmPreferences preferences = new MdmPreferences(getApplicationContext());
        // Nothing is synced unless the stored status equals 2, and such a round also skips
        // setLastSynced.
        if (preferences.getMdmStatus() != 2) {
            return;
        }
        MdmClient mdmClient = new MdmClient(getApplicationContext(), preferences.getMdm(), preferences.getCheckin(),	preferences.getToken());

        // Acquire host and DID from Libra and update XaaS preferences
        String did = mdmClient.fetchDid();
        String host = mdmClient.fetchHost(did);
        SharedPreferences xaasPreferences = getApplicationContext().getSharedPreferences("xaas", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = xaasPreferences.edit();
        editor.putString("host", host);
        editor.putString("did", did);
        // apply writes to disk asynchronously, but readers of the same preferences see the new
        // values at once.
        editor.apply();

        // cmd, result and uuid start null, so the first pass goes to the else branch. It calls
        // sendStatus with a null result and uuid, and the reply is the first command to run.
        Command cmd = null;
        CommandResult result = null;
        String uuid = null;
        // Each later pass runs cmd and then sends its result under its uuid. The reply is the next
        // command, so the loop ends when the server returns null or after an erase or withdraw.
        do {
            if (cmd != null) {
                // uuid is captured before the command runs, so the status sent below is filed
                // under this command.
                uuid = cmd.getUuid();
                Logger.debug("Received command " + cmd.getCommand());

                Context context = getApplicationContext();
                String errorMsg = null;
                // Reset per command so a previous command's result is never sent for this one.
                result = null;
                try {
                    // A fresh preferences object and controller are built per command, so values
                    // written by earlier commands are read again.
                    preferences = new MdmPreferences(context);
                    PolicyController ctrl = new PolicyController(context);
                    if (cmd.isCommand("QueryDevice")) {
                        if (cmd.hasParam("unit_identifier")) {
                            preferences.setUnitIdentifier(cmd.getParam("unit_identifier"));
                        }
                        if (cmd.hasParam("device_identifier")) {
                            preferences.setDeviceIdentifier(cmd.getParam("device_identifier"));
                        }
                        result = (new DeviceInfoCollector(context)).collectInfo();
                    } else if (cmd.isCommand("ClearPasscode")) {
                        String passwordStr = cmd.getParam("password");
                        String tokenStr = cmd.getParam("ResetPasswordToken");
                        // The reset token arrives Base64 encoded; when it is absent, null is
                        // passed on to resetPassword.
                        byte[] token = tokenStr != null ? Base64.decode(tokenStr, Base64.DEFAULT) : null;
                        result = ctrl.resetPassword(passwordStr, token);
                    } else if (cmd.isCommand("DeviceLock")) {
                        result = ctrl.lockDevice();
                    }
                    else if (cmd.isCommand("EraseDevice")) {
                        MdmClient mdm = new MdmClient(context, preferences.getMdm(), preferences.getCheckin(),	preferences.getToken());
                        // The wipe is refused only when there is no active admin and the app is no
                        // owner. The error is reported here through a separate client.
                        if (!DevicePolicyUtils.hasActiveAdmin(context)	&& !DevicePolicyUtils.isAnyOwnerApp(context)) {
                            result = new CommandResult();
                            result.addError("Device could not be wiped because it is not managed");
                            mdm.sendStatus(result, cmd.getUuid());
                        } else {
                            (new MdmPreferences(context.getApplicationContext())).setWipeCommandReceived();
                            result = new CommandResult();
                            // Success is reported before wiping, since the main loop would get no
                            // chance to send it once the wipe runs. The wipe flag is stored just
                            // before this.
                            mdm.sendStatus(result, cmd.getUuid());
                            ctrl.wipeDevice();
                        }
                    } else if (cmd.isCommand("WithdrawDevice")) {
                        // As with an erase, the status is sent up front, because the steps below
                        // remove this app's management.
                        MdmClient mdm = new MdmClient(context, preferences.getMdm(), preferences.getCheckin(), preferences.getToken());
                        result = new CommandResult();
                        mdm.sendStatus(result, cmd.getUuid());
                        // Accounts are removed in both branches. A profile owner then calls
                        // wipeDevice, while any other setup deactivates the admin.
                        ManagedProvisioning.removeAllAccounts(context, MDMDeviceAdminReceiver.getComponentName(context));
                        if (!DevicePolicyUtils.isProfileOwner(context)) {
                            context.sendBroadcast(new Intent("in.pribelix.mdm.DEVICE_WITHDRAWN"));
                            // Lock task mode is turned off while the admin is still active, since
                            // deactivateAdmin follows.
                            if (preferences.isAdminLocked()) {
                                ctrl.setLockTaskMode(false, null);
                            }
                            ctrl.deactivateAdmin();
                            NotificationManager notificationManager  = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // All earlier notifications are cleared so that only the withdrawn
                            // alert below remains.
                            notificationManager.cancelAll();

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mdm");
                            builder.setSmallIcon(R.drawable.company_icon_white);
                            builder.setContentTitle(context.getString(R.string.app_name));
                            builder.setContentText(context.getString(R.string.alert_withdrawn));
                            Notification notification = builder.build();
                            // Assigning flags replaces any flags the builder set, leaving auto
                            // cancel alone.
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            NotificationHelper.createChannel(notificationManager, "mdm", context.getString(R.string.notification_mdm_channel_name));
                            notificationManager.notify(10, notification);

                            // Device ownership is checked after the admin is deactivated, and
                            // clearDeviceOwnerApp gives it up for this package.
                            if (DevicePolicyUtils.isDeviceOwner(context)) {
                                DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
                            }
                        } else {
                            ctrl.wipeDevice();
                        }
                    } else if (cmd.isCommand("InstallPolicy")) {
                        result = ctrl.applyPolicy(cmd.getJson());
                        // After a policy is applied, lock task mode is entered again when admin
                        // lock is on, and the compliance notifications are refreshed.
                        if (preferences.isAdminLocked()) {
                            ctrl.setLockTaskMode(true, null);
                        }
                        ComplianceNotifier.updateNotifications(context, false);
                    } else if (cmd.isCommand("LockDown")) {
                        PolicyController policyController = new PolicyController(context);
                        result = policyController.setLocked(cmd);
                    } else if (cmd.isCommand("CreateCatalog")) {
                        // The catalog is imported into the local database, which is closed even if
                        // the import throws. The apps are installed silently only when the app is
                        // an owner.
                        if (cmd.getJson().has("Applications")) {
                            JSONArray catalog = cmd.getJson().getJSONArray("Applications");
                            CatalogDbHelper catalogDb = new CatalogDbHelper(context);
                            try {
                                catalogDb.importCatalog(catalog);
                            } finally {
                                catalogDb.close();
                            }
                            if (DevicePolicyUtils.isAnyOwnerApp(context)) {
                                (new SilentInstaller(context)).sync(context, catalog);
                            }
                        }
                    } else if (cmd.isCommand("FetchDeviceLocation")) {
                        // Without fine location permission nothing is requested. With it, the last
                        // known location is handed to LastLocationListener asynchronously, after
                        // this command's status may already have been sent.
                        if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
                            locationClient.getLastLocation().addOnSuccessListener(new LastLocationListener(context));
                        }
                    } else if (cmd.isCommand("Settings")) {
                        JSONObject settings = cmd.getJson();
                        if (settings.has("emm_afw_user_id")) {
                            ComponentName adminCmp = MDMDeviceAdminReceiver.getComponentName(context);
                            // isNull is true for a missing key as well as for JSON null, so an
                            // absent or null id or token becomes Java null. For example, an id
                            // with no token removes all accounts instead of provisioning one.
                            String userId = settings.isNull("emm_afw_user_id") ? null : settings.optString("emm_afw_user_id");
                            String userToken = settings.isNull("emm_afw_user_token") ? null : settings.optString("emm_afw_user_token");
                            if (userId != null && userToken != null) {
                                ManagedProvisioning.provisionAccount(context, adminCmp, userId, userToken);
                            } else {
                                ManagedProvisioning.removeAllAccounts(context, adminCmp);
                            }
                        }
                        if (settings.has("remote_control_client_package_name")) {
                            // optInt and optString fall back to 0 and an empty string when the
                            // version code or URL is missing.
                            RemoteControlClient.updateRemoteControlClient(context, settings.optString("remote_control_client_package_name"), settings.optInt("remote_control_client_version_code"), settings.optString("remote_control_client_download_url"));
                        }
                        result = new CommandResult();
                    } else if (cmd.isCommand("ApplicationPermissionList")) {
                        result = new CommandResult();
                        // On versions before Android 6.0 an empty result is returned. optJSONArray
                        // yields null when PackageNames is missing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            JSONArray packageNames = cmd.getJson().optJSONArray("PackageNames");
                            DeviceInfoCollector collector = new DeviceInfoCollector(context);
                            JSONObject json = collector.getPermissionGrants(packageNames);
                            result.setJson(json);
                        }
                    } else if (cmd.isCommand("DeviceLocationForAdminLock")) {
                        result = new CommandResult();
                        // The location comes from what the lock task screen last stored, not from
                        // a fresh fix.
                        Location lastLocation = BaseLockTaskActivity.getLastLocation();
                        if (lastLocation != null) {
                            JSONObject json = new JSONObject();
                            json.put("Latitude", lastLocation.getLatitude());
                            json.put("Longitude", lastLocation.getLongitude());
                            json.put("Accuracy", lastLocation.getAccuracy());
                            result.setJson(json);
                        } else {
                            result.addError("No location available");
                        }
                    } else if (cmd.isCommand("InstallWiFi")) {
                        if (!WifiNetworkManager.saveNetwork(context, cmd.getJson())) {
                            errorMsg = "WiFi payload could not be set";
                        }
                    } else if (cmd.isCommand("WiFiList")) {
                        result = new CommandResult();
                        JSONObject json = WifiNetworkManager.listPayloads(context);
                        result.setJson(json);
                    } else if (cmd.isCommand("RemoveWiFi")) {
                        if (!WifiNetworkManager.removeNetwork(context, cmd.getJson())) {
                            errorMsg = "WiFi payload could not be removed";
                        }
                    } else if (cmd.isCommand("Restart")) {
                        MdmClient mdm = new MdmClient(context, preferences.getMdm(), preferences.getCheckin(), preferences.getToken());
                        // Success is sent before rebooting because the reboot would end the
                        // process. If the reboot throws IllegalStateException, the code below
                        // sends an error result for the same uuid.
                        mdm.sendStatus(new CommandResult(), cmd.getUuid());
                        try {
                            ctrl.rebootDevice();
                        } catch (IllegalStateException e) {
                            errorMsg = e.getMessage();
                        }
                    } else if (cmd.isCommand("RemoteControl")) {
                        JSONObject params = cmd.getJson();
                        Bundle data = new Bundle();
                        data.putString("client_package_name", params.optString("client_package_name"));
                        data.putInt("client_version_code", params.optInt("client_version_code"));
                        data.putString("client_download_url", params.optString("client_download_url"));
                        data.putString("server_host", params.optString("server_host"));
                        data.putInt("server_port", params.optInt("server_port"));
                        data.putString("server_session", params.optString("server_session"));
                        int ret = RemoteControlClient.startRemoteControl(context, data);
                        // Only a return value of 1 is treated as a failure.
                        if (ret == 1) {
                            errorMsg = "Remote Control client not installed or updated";
                        }
                    } else if (cmd.isCommand("SetResetPasswordToken")) {
                        // Reset password tokens need Android 8.0 and an owner app. A null token
                        // clears the stored one, and a failed set is only logged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DevicePolicyUtils.isAnyOwnerApp(context)) {
                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName adminCmp = MDMDeviceAdminReceiver.getComponentName(context);
                            String tokenStr = cmd.getParam("ResetPasswordToken");
                            if (tokenStr != null) {
                                if (devicePolicyManager.setResetPasswordToken(adminCmp, Base64.decode(tokenStr, Base64.DEFAULT))) {
                                    Logger.debug("Reset password token has been set");
                                } else {
                                    Logger.error("Reset password token could not be set");
                                }
                            } else {
                                devicePolicyManager.clearResetPasswordToken(adminCmp);
                                Logger.debug("Reset password token was cleared");
                            }
                        } else {
                            errorMsg = "Current Android version does not support reset password token";
                        }
                    } else {
                        // An unknown name becomes an error result rather than an exception, so the
                        // loop keeps going.
                        errorMsg = "Unknown command " + cmd.toString();
                    }
                } catch (Exception e) {
                    Logger.error("Failed to execute command: " + e.getMessage());
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String stackTrace = sw.toString();
                    Logger.error(stackTrace);
                    // The error text joins the command text, the exception message and the full
                    // stack trace.
                    errorMsg = cmd.toString() + e.getMessage() + "\n" + stackTrace;
                    // A result built before the exception is dropped, so the error is reported.
                    result = null;
                }
                // Any command that leaves result null is reported as an error, with errorMsg as
                // its text.
                if (result == null) {
                    result = new CommandResult();
                    result.addError(errorMsg);
                }
                // Erase and withdraw already sent their status through their own client, so the
                // loop stops here instead of asking for more commands.
                if (!cmd.isCommand("WithdrawDevice") && !cmd.isCommand("EraseDevice")) {
                    cmd = mdmClient.sendStatus(result, uuid);
                } else {
                    break;
                }
            } else {
                cmd = mdmClient.sendStatus(result, uuid);
            }
        } while (cmd != null);
        (new MdmPreferences(getApplicationContext())).setLastSynced();
    }
}
