/*
 * Robolectric tests that enrol the device before each test and then exercise the catalog: storing
 * it through CatalogDbHelper.importCatalog, the required-apps notification, ApplicationEntry
 * states, the catalog list in MainActivity, and SilentInstaller.sync with downloads and install
 * sessions. The helpers build CreateCatalog JSON, register installed packages with the shadow
 * package manager, and open the catalog screen. Because ShadowHeldSession only records the status
 * receiver at commit, a test must send each session's status itself and then idle the main looper
 * so the receivers run.
 */
package app.cosu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import catalog.ApplicationEntry;
import catalog.ApplicationEntry.State;
import in.pribelix.mdm.Downloads;
import in.pribelix.mdm.Enrolment;
import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.main.MainActivity;
import standin.StandInServer;

/**
 * The catalog (CreateCatalog), its screen, and silent installs on an enrolled device, with the
 * packages served by the stand-in MDM server. The system's side is played here: the download
 * provider (Downloads), and an install session that keeps its status receiver until the test
 * reports the status, as the platform does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CatalogTest.ShadowHeldSession.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in server speaks
public class CatalogTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The returned server hosts package files for url() and is stopped in tearDown, so each
        // test starts from a fresh enrolment.
        server = Enrolment.enrol(RuntimeEnvironment.getApplication());
        // Prepares Downloads so that Downloads.finish can later complete queued download requests
        // by index.
        Downloads.provide();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The address at which the stand-in server serves a package file of this name. */
    private String url(String file) throws Exception {
        // The file is written under the app's files directory, and the server's returned address
        // becomes the entry's ManifestURL.
        File apk = new File(context.getFilesDir(), file);
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4, 0, 0, 0, 0});
        return server.hostPackage(apk);
    }

    @Test
    public void createCatalogStoresTheAppsAndAsksForTheMissingRequiredOne() throws Exception {
        // Present is installed at the catalog's version 5 and Extra is not required, so only Notes
        // counts as a missing required app, which gives the "1 required application" text.
        installed("org.example.present", 5);
        store(app("Notes", "org.example.notes", null, 2, true), app("Present", "org.example.present", null, 5, true),
                app("Extra", "org.example.extra", null, 1, false));

        CatalogDbHelper db = new CatalogDbHelper(context);
        List<ApplicationEntry> stored = db.getApplications();
        db.close();
        assertEquals(3, stored.size());
        ApplicationEntry notes = stored.get(0);
        assertEquals("org.example.notes", notes.getPackageName());
        // A ManifestURL stored as JSONObject.NULL reads back as null.
        assertTrue(notes.isRequired() && notes.getVersion() == 2 && notes.getManifestUrl() == null);
        Notification notification = shadowOf(notifications()).getNotification(42);
        assertEquals("1 required application needs to be installed",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the same Redirect=Application screen that openCatalog
        // uses.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Application", open.getStringExtra("Redirect"));

        installed("org.example.notes", 2);
        store(app("Notes", "org.example.notes", null, 2, true));
        // With Notes installed at version 2, storing again leaves no required app missing, so
        // notification 42 is gone.
        assertNull(shadowOf(notifications()).getNotification(42));
    }

    @Test
    public void stateFollowsTheInstalledVersion() {
        installed("org.example.app", 3);
        // Installed version 3: required 3, 2 or -1 gives INSTALLED, and only 4 gives
        // UPDATE_AVAILABLE.
        assertEquals(State.INSTALLED, entry("org.example.app", 3, true).getState());
        assertEquals(State.INSTALLED, entry("org.example.app", 2, true).getState());
        assertEquals(State.INSTALLED, entry("org.example.app", -1, true).getState());
        assertEquals(State.UPDATE_AVAILABLE, entry("org.example.app", 4, true).getState());
        assertEquals(State.NOT_INSTALLED, entry("org.example.missing", 1, true).getState());
        // needsInstall holds for an update or a missing required app, but not for a missing
        // optional one or an up-to-date one.
        assertTrue(entry("org.example.app", 4, true).needsInstall());
        assertTrue(entry("org.example.missing", 1, true).needsInstall());
        assertFalse(entry("org.example.missing", 1, false).needsInstall());
        assertFalse(entry("org.example.app", 3, true).needsInstall());
    }

    @Test
    public void catalogScreenShowsTheStatesAndInstallsFromTheStoreOrTheUrlAndOpens() throws Exception {
        installed("org.example.present", 5);
        ComponentName presentMain = new ComponentName("org.example.present", "org.example.present.Main");
        // A launcher activity is registered so the Open button resolves to presentMain.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(presentMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(presentMain, launcher);
        // Old is installed at 1 while the catalog asks for 2, so its row at position 3 shows
        // Update and no Open.
        installed("org.example.old", 1);
        String url = url("web.apk");
        // Rows follow store order: 0 Notes, 1 Web, 2 Present, 3 Old.
        store(app("Notes", "org.example.notes", null, 2, true), app("Web", "org.example.web", url, 1, false),
                app("Present", "org.example.present", null, 5, false), app("Old", "org.example.old", null, 2, false));

        MainActivity main = openCatalog();
        RecyclerView list = main.findViewById(R.id.recyclerView_application);
        assertEquals("Notes", text(list, 0, R.id.textView_application_name));
        assertEquals("Take notes", text(list, 0, R.id.textView_application_description));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.textView_application_status).getVisibility());
        assertEquals(R.drawable.baseline_shop_black_48, shadowOf(((ImageView) row(list, 0)
                .findViewById(R.id.imageView_application_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Install", text(list, 0, R.id.button_application_install));
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.button_application_install).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.button_application_open).getVisibility());
        assertEquals("Update", text(list, 3, R.id.button_application_install));
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.button_application_open).getVisibility());

        row(list, 0).findViewById(R.id.button_application_install).performClick();
        // Notes has no URL, so Install opens its store page instead of downloading.
        assertEquals("market://details?id=org.example.notes", shadowOf(main).getNextStartedActivity().getDataString());
        row(list, 2).findViewById(R.id.button_application_open).performClick();
        assertEquals(presentMain, shadowOf(main).getNextStartedActivity().getComponent());

        // Web has a URL, so Install queues a DownloadManager request to the external cache as the
        // package name plus ".apk".
        row(list, 1).findViewById(R.id.button_application_install).performClick();
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(new File(context.getExternalCacheDir(), "org.example.web.apk")),
                shadowOf(request).getDestination());
        // The download ends: DownloadCompleteReceiver hands the APK to the package installer.
        Downloads.finish(context, 0);
        assertTrue(new File(context.getExternalCacheDir(), "org.example.web.apk").length() > 0);
        // After the download finishes, exactly one install session exists.
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void anEmptyCatalogShowsItsEmptyText() {
        // Nothing is stored here, so the empty text is shown and the list is hidden.
        MainActivity main = openCatalog();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_application_empty).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recyclerView_application).getVisibility());
    }

    @Test
    public void deviceOwnerInstallsRequiredAppsSilentlyOnceEachAndUninstallsADroppedOne() throws Exception {
        // Device owner is required for SilentInstaller to install without the user.
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, MDMDeviceAdminReceiver.class));
        JSONObject notes = app("Notes", "org.example.notes", url("notes.apk"), 2, true);
        JSONObject maps = app("Maps", "org.example.maps", url("maps.apk"), 1, true);
        store(notes, maps);
        RecyclerView list = openCatalog().findViewById(R.id.recyclerView_application);
        new SilentInstaller(context).sync(context, catalog(notes, maps));

        // One download request per required app with a URL.
        assertEquals(2, shadowOf(downloads()).getRequestCount());
        Downloads.finish(context, 0);
        Downloads.finish(context, 1);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        Set<String> sessions = new HashSet<>();
        // Each session's status receiver was captured at commit; sending it status 0
        // (STATUS_SUCCESS) with the package name plays the platform's result.
        for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
            sessions.add(session.getAppPackageName());
            ((ShadowHeldSession) Shadow.extract(installer.openSession(session.getSessionId()))).statusReceiver
                    .sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, 0)
                            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, session.getAppPackageName()), null, null);
        }
        // Runs the status receivers that were sent above.
        idle();
        // The held sessions stay listed after their status is sent.
        assertEquals(2, installer.getAllSessions().size());
        assertEquals(new HashSet<>(Arrays.asList("org.example.notes", "org.example.maps")), sessions);
        // One success log line per package.
        assertEquals(2, ShadowLog.getLogsForTag("PackageInstallReceiver.java").stream()
                .filter(log -> log.msg.endsWith("Install succeeded.")).count());

        installed("org.example.notes", 2);
        // The PACKAGE_ADDED broadcast makes the open catalog screen refresh, so row 0 switches to
        // Open.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")));
        idle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.button_application_open).getVisibility());

        // Maps alone is synced, so Notes has been dropped: an uninstall is requested for it and
        // its SilentInstaller preference key is removed, while Maps keeps its key.
        new SilentInstaller(context).sync(context, catalog(maps));
        assertTrue(shadowOf(installer).getLastUninstalledStatusReceiver("org.example.notes") != null);
        assertFalse(context.getSharedPreferences("SilentInstaller", 0).contains("org.example.notes"));
        assertTrue(context.getSharedPreferences("SilentInstaller", 0).contains("org.example.maps"));

        // A package that can't be read leaves no session behind.
        InputStream unreadable = new InputStream() {
            // Fails on the first read.
            @Override public int read() throws IOException { throw new IOException("unreadable"); }
        };
        assertThrows(IOException.class, () -> PackageInstallerHelper.installPackage(context, unreadable, "org.example.broken"));
        // The failed install leaves the session count at 2.
        assertEquals(2, installer.getAllSessions().size());
    }

    private static JSONObject app(String name, String packageName, String url, int version, boolean required)
            throws Exception {
        // The Description "Take notes" is set only for Notes, and a null url is written as
        // JSONObject.NULL so the key is present with a JSON null value.
        return new JSONObject().put("Name", name).put("Description", name.equals("Notes") ? "Take notes" : "")
                .put("PackageName", packageName).put("ManifestURL", url == null ? JSONObject.NULL : url)
                .put("Version", version).put("Required", required);
    }

    /** The Applications array of a CreateCatalog command, as LibraSyncWorker takes it from the JSON. */
    private static JSONArray catalog(JSONObject... apps) throws Exception {
        // Wrapping the apps and reading them back yields the JSONArray exactly as it is pulled
        // from a parsed command.
        return new JSONObject().put("Applications", new JSONArray(Arrays.asList(apps)))
                .getJSONArray("Applications");
    }

    /** What LibraSyncWorker does with a CreateCatalog command. */
    private void store(JSONObject... apps) throws Exception {
        CatalogDbHelper db = new CatalogDbHelper(context);
        db.importCatalog(catalog(apps));
        db.close();
    }

    private ApplicationEntry entry(String packageName, int version, boolean required) {
        // Name and description are fixed; only package, version and required vary between calls.
        return new ApplicationEntry(context, "App", "", packageName, null, version, required);
    }

    private void installed(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package with the shadow package manager at this versionCode, which the
        // state checks and the screen read.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private MainActivity openCatalog() {
        Intent intent = new Intent(context, MainActivity.class).putExtra("Redirect", "Application");
        // visible() attaches the activity so the list lays out its rows, and idle runs any posted
        // work before the rows are read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        return main;
    }

    private static View row(RecyclerView list, int position) {
        // Only rows that have been bound have a view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private DownloadManager downloads() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static void idle() {
        // Runs the pending main-looper tasks, such as broadcast receivers and posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An install session that keeps its status receiver, as the platform does until it has a result
     * (Robolectric's own session reports at once, without a status).
     */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowHeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Null until commit is called.
         */
        public IntentSender statusReceiver;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Only recording the receiver keeps the session pending until the test sends a status
            // through it.
            this.statusReceiver = statusReceiver;
        }
    }
}
