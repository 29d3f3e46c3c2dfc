/*
 * Exercises each command the app's sync worker runs by playing both ends. enrol() checks in
 * against a StandInServer with CheckinTask, queue() places a command on the server for the
 * enrolled token, and sync() fires a push and runs the LibraSyncWorker work it enqueues. result(),
 * acknowledged() and error() then read back what the device reported for that command's uuid.
 * Device effects are checked on Robolectric's shadows of the policy, package, account,
 * notification, Wi-Fi and location services. enrol must come before queue, because queue needs the
 * token, and several tests queue more than one command before a single sync and rely on them
 * running in that order.
 */
package in.pribelix.mdm.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import app.cosu.CatalogDbHelper;
import com.google.android.apps.work.dpcsupport.PlayHosts;
import app.devicecontrol.DeviceHelper;
import app.mdm.MdmPreferences;
import app.privatia.XaasDatabase;
import app.util.MiscUtils;
import in.pribelix.mdm.Downloads;
import in.pribelix.mdm.Enrolment;
import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.MainLooper;
import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.locktask.LockTaskActivity;
import in.pribelix.mdm.ui.locktask.LockTaskOutgoingCallsActivity;
import in.pribelix.mdm.ui.main.MainActivity;
import items.PolicyItem;
import mdm.client.CheckinTask;
import standin.StandInServer;

/** Each command as the server queues it for an enrolled device, run by the sync the app schedules. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in server speaks
public class LibraSyncWorkerTest {

    private Application app;
    private ShadowDevicePolicyManager dpm;
    private ComponentName admin;
    private StandInServer server;
    /**
     * The first token the server issued at enrolment; every command is queued and every result
     * read under it.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        admin = MDMDeviceAdminReceiver.getComponentName(app);
        // Port 0 goes straight to StandInServer.start; URLs are built from server.host(). The key
        // and code match the credentials in enrol's URL.
        server = StandInServer.start(0, "key", "code");
        // Set as the process-wide default, so the app's HTTPS calls reach this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Checks in as the sign-in screen does, keeps the registration it stores and runs the sync it schedules. */
    private void enrol() throws Exception {
        String url = "https://" + server.host() + "/enroll/profile?username=key&password=code&PushProtocol=GCM";
        // CheckinTask returns before the check-in completes, so the registration is awaited below.
        // The callback passes the check-in result to DeviceHelper.resetDevice.
        new CheckinTask(app, url, result -> DeviceHelper.resetDevice(result, app), new HashMap<String, String>()).execute();
        MainLooper.idleUntil(() -> MdmPreferences.isRegistered(app));
        // Enrolment here issues a single token, so the first one is the device's.
        token = server.tokens().get(0);
        // Runs the sync that enrolment enqueued, so none is left waiting when a test later calls
        // sync().
        runWaitingSyncs();
    }

    /** The MDM server wakes the device with a push; the Libra sync that the push schedules runs. */
    private void sync() throws Exception {
        // The push carries no data; what matters is the sync work it enqueues.
        Enrolment.push(new Intent());
        runWaitingSyncs();
    }

    private void runWaitingSyncs() throws Exception {
        for (WorkInfo work : waitingSyncs()) {
            // The test WorkManager holds enqueued work until its constraints are reported met.
            // With the synchronous executor that initializeTestWorkManager sets by default, the
            // worker then runs within this call.
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        }
        // Runs the main-thread callbacks the worker posted, such as activity starts and screen
        // refreshes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo> waitingSyncs() throws Exception {
        List<WorkInfo> waiting = new ArrayList<>();
        // Work is found by the tag equal to LibraSyncWorker's class name; get() blocks on the
        // ListenableFuture.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(LibraSyncWorker.class.getName()).get()) {
            // Only ENQUEUED work is still waiting; runs that already succeeded or failed are
            // skipped, so they are not driven again.
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                waiting.add(work);
            }
        }
        return waiting;
    }

    private String queue(String command, JSONObject params, JSONObject json) throws Exception {
        // For example, queue("LockDown", {"Lock":"true"}, null) sends
        // {"command":"LockDown","params":{"Lock":"true"}}. Null parts are left out rather than
        // sent as JSON null.
        JSONObject queued = new JSONObject().put("command", command);
        if (params != null) {
            queued.put("params", params);
        }
        if (json != null) {
            queued.put("json", json);
        }
        // The returned string is the uuid the server gave the command, matched later against the
        // uuid in each result.
        return server.queueCommand(token, queued);
    }

    /** The result the server recorded last for this command, or null. */
    private JSONObject result(String uuid) throws Exception {
        JSONObject found = null;
        // When a command is reported more than once, each later match overwrites found, so the
        // last report wins. The restart test depends on this.
        for (JSONObject result : server.results(token)) {
            if (uuid.equals(result.getString("uuid"))) {
                found = result;
            }
        }
        return found;
    }

    /** The payload of a successful result. */
    private JSONObject acknowledged(String uuid) throws Exception {
        JSONObject result = result(uuid);
        // The whole result is the failure message, so a failing check shows the errors the device
        // sent.
        assertEquals(result.toString(), "Acknowledged", result.getString("status"));
        // optJSONObject returns null when the result carries no json object.
        return result.optJSONObject("json");
    }

    private String error(String uuid) throws Exception {
        JSONObject result = result(uuid);
        assertEquals("Error", result.getString("status"));
        // Returns the first error message; the result must exist and hold an errors array.
        return result.getJSONArray("errors").getString(0);
    }

    /** Another app on the phone, started through its activity of this category. */
    private void install(String packageName, int versionCode, String category, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A MainActivity with a MAIN filter of the given category lets the app find this package
        // when it resolves home or launcher activities.
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(category);
        // DEFAULT is added because implicit activity starts match only filters that declare it.
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    @Test
    public void queryDeviceReportsTheInventoryAndTheOpenDashboardShowsTheIdentifiers() throws Exception {
        dpm.setDeviceOwner(admin);
        enrol();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Queued before QueryDevice and run in the same sync, so the device report already
        // includes the proxy.
        queue("InstallPolicy", null, new JSONObject("{\"GlobalProxy\": {\"Host\": \"proxy.example.com\", \"Port\": 8080}}"));
        String uuid = queue("QueryDevice", new JSONObject().put("unit_identifier", "Unit 7").put("device_identifier", "Tablet 12"), null);
        sync();
        JSONObject info = acknowledged(uuid);
        assertTrue(info.getJSONObject("Agent").getBoolean("IsDeviceOwner"));
        // No lock timeout has been set, so 0 is reported.
        assertEquals(0, info.getJSONObject("DevicePolicyManager").getLong("MaximumTimeToLock"));
        assertEquals("{\"Host\":\"proxy.example.com\",\"Port\":8080}", info.getJSONObject("DevicePolicyManager").getJSONObject("GlobalProxy").toString());
        assertEquals("3.1.2", info.getJSONObject("Agent").getString("VersionName"));
        assertFalse(app.getSharedPreferences("xaas", Context.MODE_PRIVATE).getString("did", "").isEmpty());

        // The sync keeps the registration, tells when it ran, and the dashboard refreshes.
        assertTrue(MdmPreferences.isRegistered(app));
        assertTrue(new MdmPreferences(app).getLastSynced() > 0);
        // MainActivity was created before the sync, so these labels show that the open dashboard
        // picked up QueryDevice's device_identifier and unit_identifier.
        assertEquals("Device: Tablet 12", ((TextView) main.findViewById(R.id.textView_dashboard_device)).getText().toString());
        assertEquals("Managed by: Unit 7", ((TextView) main.findViewById(R.id.textView_dashboard_unit)).getText().toString());
    }

    @Test
    public void installPolicyAppliesTheRulesNotifiesAndThePoliciesScreenShowsThem() throws Exception {
        dpm.setDeviceOwner(admin);
        enrol();
        JSONObject policy;
        try (InputStream in = getClass().getResourceAsStream("policy.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // resource as one string.
            policy = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // A JSON null for this key must leave no stored preference, which is checked below.
        policy.put("WiFiSleepPolicy", JSONObject.NULL);
        String uuid = queue("InstallPolicy", null, policy);
        sync();
        acknowledged(uuid);

        DevicePolicyManager manager = app.getSystemService(DevicePolicyManager.class);
        assertTrue(manager.getCameraDisabled(admin));
        // 300000 ms is 5 × 60 × 1000, the five minutes the policies screen shows below.
        assertEquals(300000L, manager.getMaximumTimeToLock(admin));
        assertEquals(3, manager.getPasswordHistoryLength(admin));
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction("no_add_user"));
        // The policy's kiosk package, followed by the app's own package.
        assertArrayEquals(new String[] {"com.example.kiosk", app.getPackageName()}, manager.getLockTaskPackages(admin));
        assertEquals("https://crm.example.com", manager.getApplicationRestrictions(admin, "com.example.crm").getString("server"));
        assertEquals("1234", MiscUtils.getKioskPin(app));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertNull(prefs.getString("WiFiSleepPolicy", null));
        // No password is set yet: the summary and the device password notification.
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_policies));
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = main.findViewById(R.id.listView);
        // The group count follows from the policy installed above; child 1 of group 0 shows 5
        // minutes, matching the 300000 ms timeout.
        assertEquals(10, list.getExpandableListAdapter().getGroupCount());
        assertEquals("5 minutes", ((PolicyItem) list.getExpandableListAdapter().getChild(0, 1)).getValue());
    }

    @Test
    public void lockDownShowsTheLockScreenWithTheMessageAndUnlockingStopsIt() throws Exception {
        // A home launcher and the dialer package are installed first; the restricted-mode lock at
        // the end finds the dialer by this package name.
        install("com.android.launcher3", 1, Intent.CATEGORY_HOME);
        install("in.pribelix.mdm.dialer", 1, Intent.CATEGORY_LAUNCHER);
        dpm.setActiveAdmin(admin);
        enrol();
        String refused = queue("LockDown", new JSONObject().put("Lock", "true"), null);
        sync();
        // So far the app is only an active admin, so LockDown is refused but still reports Locked
        // as false.
        assertEquals("Device owner is required", error(refused));
        assertFalse(result(refused).getJSONObject("json").getBoolean("Locked"));

        dpm.setDeviceOwner(admin);
        String lock = queue("LockDown", new JSONObject().put("Lock", "true").put("Message", "Return me to IT"), null);
        sync();
        assertTrue(acknowledged(lock).getBoolean("Locked"));
        // getNextStartedActivity takes intents in order, so each call returns the next activity
        // the app started after the one read last.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockTaskActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LockTaskActivity> screen = Robolectric.buildActivity(LockTaskActivity.class, started).setup();
        assertEquals("Return me to IT", ((TextView) screen.get().findViewById(R.id.lock_task_message)).getText().toString());
        assertTrue(new MdmPreferences(app).isAdminLocked());

        String unlock = queue("LockDown", new JSONObject().put("Lock", "false"), null);
        sync();
        assertFalse(acknowledged(unlock).getBoolean("Locked"));
        // The intent the unlock started is delivered to the open lock screen as a new intent, and
        // the screen finishes.
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(screen.get().isFinishing());

        // With the dialer in restricted mode, the lock screen lets calls out through it.
        Bundle restricted = new Bundle();
        restricted.putBoolean("restricted_mode", true);
        // Set on the DevicePolicyManager for the dialer package before the next lock, so the lock
        // screen that follows allows outgoing calls.
        app.getSystemService(DevicePolicyManager.class).setApplicationRestrictions(admin, "in.pribelix.mdm.dialer", restricted);
        queue("LockDown", new JSONObject().put("Lock", "true"), null);
        sync();
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockTaskOutgoingCallsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("in.pribelix.mdm.dialer", started.getStringExtra("dialer_package_name"));
    }

    @Test
    public void deviceLockAndPasscodeCommandsActThroughTheResetToken() throws Exception {
        dpm.setDeviceOwner(admin);
        enrol();
        // This local variable shadows the token field, but queue() still reads the field. The 32
        // ASCII characters encode to 32 bytes, and the same base64 string both sets the token and
        // clears the passcode.
        String token = Base64.encodeToString("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String lock = queue("DeviceLock", null, null);
        String set = queue("SetResetPasswordToken", new JSONObject().put("ResetPasswordToken", token), null);
        String clear = queue("ClearPasscode", new JSONObject().put("password", "2468").put("ResetPasswordToken", token), null);
        // A token other than the one set: this ClearPasscode fails and the password stays 2468.
        String wrong = queue("ClearPasscode", new JSONObject().put("password", "1357").put("ResetPasswordToken",
                Base64.encodeToString(new byte[32], Base64.NO_WRAP)), null);
        String unknown = queue("Teleport", null, null);
        // All five commands run in this one sync, in the order they were queued.
        sync();
        acknowledged(lock);
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        acknowledged(set);
        assertTrue(app.getSystemService(DevicePolicyManager.class).isResetPasswordTokenActive(admin));
        acknowledged(clear);
        assertEquals("Reset password token is invalid", error(wrong));
        // The last password set is 2468, so the refused ClearPasscode changed nothing.
        assertEquals("2468", dpm.getLastSetPassword());
        assertTrue(error(unknown).startsWith("Unknown command"));
    }

    @Test
    public void eraseDeviceReportsAndWipesAndNothingRunsAfterIt() throws Exception {
        enrol();
        // Without an owner the app cannot wipe, so the command reports an error and no wipe is
        // made.
        String unmanaged = queue("EraseDevice", null, null);
        sync();
        assertEquals("Device could not be wiped because it is not managed", error(unmanaged));
        assertEquals(0, dpm.getWipeCalledTimes());

        dpm.setDeviceOwner(admin);
        String erase = queue("EraseDevice", null, null);
        String after = queue("DeviceLock", null, null);
        sync();
        acknowledged(erase);
        assertEquals(1, dpm.getWipeCalledTimes());
        // DeviceLock, queued after the erase, has no result at all: nothing was processed once the
        // wipe was issued.
        assertNull(result(after));
    }

    @Test
    public void withdrawDeviceRemovesAccountsAndTheAdminAndPurgesLocalData() throws Exception {
        PlayHosts.currentDevice(app);
        dpm.setActiveAdmin(admin);
        enrol();
        AccountManager accounts = AccountManager.get(app);
        // Added after enrolment; withdrawal must remove it.
        shadowOf(accounts).addAccount(new Account("user@example.com", "com.google.work"));
        CatalogDbHelper catalog = new CatalogDbHelper(app);
        catalog.importCatalog(new JSONArray("[{\"Name\":\"Mail\",\"Description\":\"d\",\"PackageName\":\"com.example.mail\",\"Required\":false}]"));
        String withdraw = queue("WithdrawDevice", null, null);
        sync();
        acknowledged(withdraw);
        // The account is removed asynchronously, so the main looper runs until none of this type
        // is left.
        MainLooper.idleUntil(() -> accounts.getAccountsByType("com.google.work").length == 0);
        assertTrue(app.getSystemService(DevicePolicyManager.class).getActiveAdmins().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "in.pribelix.mdm.DEVICE_WITHDRAWN".equals(i.getAction())));
        // Notification id 10 carries the withdrawal text.
        assertEquals(app.getString(R.string.alert_withdrawn), shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(10)).getContentText().toString());
        assertFalse(MdmPreferences.isRegistered(app));
        // The xaas preferences, which hold the device id after a sync, are empty after withdrawal.
        assertTrue(app.getSharedPreferences("xaas", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(catalog.getApplications().isEmpty());
    }

    @Test
    public void restartIsReportedBeforeTheRebootAndAFailureAfterIt() throws Exception {
        // Only an active admin, so a Restart cannot reboot the device.
        dpm.setActiveAdmin(admin);
        enrol();
        String refused = queue("Restart", null, null);
        sync();
        // The first result recorded for the token is an Acknowledged one, while the last report
        // for the refused Restart is an Error; result() keeping the last match is what lets
        // error() read it.
        assertEquals("Acknowledged", server.results(token).get(0).getString("status"));
        assertEquals("Device is not device owner", error(refused));

        // The report sent before the reboot loses no command queued after it.
        dpm.setDeviceOwner(admin);
        String restart = queue("Restart", null, null);
        String lock = queue("DeviceLock", null, null);
        sync();
        acknowledged(restart);
        acknowledged(lock);
    }

    @Test
    public void wifiPayloadsAreInstalledListedAndRemoved() throws Exception {
        dpm.setDeviceOwner(admin);
        enrol();
        JSONObject office = new JSONObject("{\"ssid\":\"Office\",\"security\":{\"type\":\"WPA2-Personal\",\"password\":\"secret\"},"
                + "\"allowed_key_management\":[1]}");
        String add = queue("InstallWiFi", null, office);
        String list = queue("WiFiList", null, null);
        String remove = queue("RemoveWiFi", null, new JSONObject().put("ssid", "Office"));
        // The same SSID again: Office is already gone, so this removal fails.
        String again = queue("RemoveWiFi", null, new JSONObject().put("ssid", "Office"));
        String open = queue("InstallWiFi", null, new JSONObject("{\"ssid\":\"Lobby\",\"allowed_key_management\":[0]}"));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        sync();
        acknowledged(add);
        assertEquals("Office", acknowledged(list).getJSONArray("payloads").getJSONObject(0).getString("ssid"));
        acknowledged(remove);
        assertEquals("WiFi payload could not be removed", error(again));
        // An open network has no security object.
        acknowledged(open);
        assertEquals(1, wifi.getConfiguredNetworks().size());
        // After Office is removed, only Lobby is left, and WifiConfiguration stores an SSID in
        // double quotes, so it reads back as "Lobby".
        assertEquals("\"Lobby\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void applicationPermissionListReportsTheGrantStates() throws Exception {
        dpm.setDeviceOwner(admin);
        enrol();
        install("com.example.crm", 1, Intent.CATEGORY_LAUNCHER, Manifest.permission.CAMERA);
        app.getSystemService(DevicePolicyManager.class).setPermissionGrantState(admin, "com.example.crm",
                Manifest.permission.CAMERA, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        String list = queue("ApplicationPermissionList", null,
                new JSONObject().put("PackageNames", new JSONArray().put("com.example.crm").put("com.example.missing")));
        String none = queue("ApplicationPermissionList", null, null);
        sync();
        // 1 is DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED.
        assertEquals("{\"com.example.crm\":{\"android.permission.CAMERA\":1}}", acknowledged(list).toString());
        // Without PackageNames the command fails; only the Error status is checked.
        error(none);
    }

    @Test
    public void locationsAreSavedAndTheLockScreenLocationIsReported() throws Exception {
        install("com.android.launcher3", 1, Intent.CATEGORY_HOME);
        dpm.setDeviceOwner(admin);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // The shadow returns this fix as the last known GPS location, which the fetch and the lock
        // both read.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        enrol();
        String fetch = queue("FetchDeviceLocation", null, null);
        String lock = queue("LockDown", new JSONObject().put("Lock", "true"), null);
        sync();
        acknowledged(fetch);
        acknowledged(lock);
        android.database.Cursor saved = new XaasDatabase(app).getRecentLocations();
        assertTrue(saved.moveToFirst());
        assertEquals("40.4168", saved.getString(saved.getColumnIndexOrThrow("loc_latitude")));
        // Reads the flag column of the most recent saved row.
        assertEquals(2, saved.getInt(saved.getColumnIndexOrThrow("flag")));

        // Builds the lock screen from the intent LockDown started, so it is open when the location
        // is requested.
        Robolectric.buildActivity(LockTaskActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        String where = queue("DeviceLocationForAdminLock", null, null);
        sync();
        JSONObject location = acknowledged(where);
        // A delta of 0 requires exactly the coordinates of the fix.
        assertEquals(40.4168, location.getDouble("Latitude"), 0);
        assertEquals(-3.7038, location.getDouble("Longitude"), 0);
    }

    @Test
    public void settingsAndRemoteControlHandleTheWorkAccountAndTheClientApp() throws Exception {
        PlayHosts.currentDevice(app);
        dpm.setDeviceOwner(admin);
        enrol();
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("user@example.com", "com.google.work"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("emm_afw_user_id", "user-1").commit();
        // The file's file: URI serves as the client's download URL.
        File apk = File.createTempFile("client", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // JSON nulls for the work user id and token clear them; the remote-control fields describe
        // the client to fetch.
        String settings = queue("Settings", null, new JSONObject().put("emm_afw_user_id", JSONObject.NULL)
                .put("emm_afw_user_token", JSONObject.NULL).put("remote_control_client_package_name", "com.example.remote")
                .put("remote_control_client_version_code", 3).put("remote_control_client_download_url", apk.toURI().toString()));
        JSONObject session = new JSONObject().put("client_package_name", "com.example.remote").put("client_version_code", 3)
                .put("server_host", "relay.example").put("server_port", 5500).put("server_session", "s-1");
        String missing = queue("RemoteControl", null, session);
        sync();
        acknowledged(settings);
        // The preference is removed asynchronously, so the main looper runs until it is gone.
        MainLooper.idleUntil(() -> !prefs.contains("emm_afw_user_id"));
        assertEquals(0, accounts.getAccountsByType("com.google.work").length);
        // The client file is handed to the package installer as a session for com.example.remote.
        assertEquals("com.example.remote", app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        // An installer session does not count as an installed client, so the first RemoteControl
        // fails.
        assertEquals("Remote Control client not installed or updated", error(missing));

        // Installing version 3, matching client_version_code, lets the second request go ahead.
        install("com.example.remote", 3, Intent.CATEGORY_LAUNCHER);
        String start = queue("RemoteControl", null, session);
        sync();
        acknowledged(start);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.remote", started.getComponent().getPackageName());
        // The session fields reach the client as extras of the activity start.
        assertEquals("s-1", started.getStringExtra("server_session"));
    }

    @Test
    public void createCatalogStoresTheAppsAndInstallsTheServedRequiredOneSilently() throws Exception {
        dpm.setDeviceOwner(admin);
        enrol();
        Downloads.provide();
        File apk = new File(app.getFilesDir(), "mail.apk");
        // The content starts with the ZIP signature PK\3\4, as an APK does.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        JSONArray apps = new JSONArray()
                .put(new JSONObject().put("Name", "Maps").put("Description", "").put("PackageName", "com.example.maps")
                        .put("ManifestURL", JSONObject.NULL).put("Version", 2).put("Required", true))
                .put(new JSONObject().put("Name", "Mail").put("Description", "Company mail").put("PackageName", "com.example.mail")
                        .put("ManifestURL", server.hostPackage(apk)).put("Version", 4).put("Required", true));
        String create = queue("CreateCatalog", null, new JSONObject().put("Applications", apps));
        sync();
        acknowledged(create);
        assertEquals(2, new CatalogDbHelper(app).getApplications().size());
        // Only the served app is downloaded; the store app is left to the catalog screen.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        // Completing the download hands the file to the package installer, which opens a session
        // for the served app.
        Downloads.finish(app, 0);
        assertEquals("com.example.mail", app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
    }
}
