package in.pribelix.mdm.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import app.devicecontrol.LocationTracker;
import app.privatia.XaasDatabase;
import app.util.ResourceFileUtils;
import in.pribelix.mdm.Enrolment;
import in.pribelix.mdm.services.DeviceAdminService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in server speaks
public class XaasSyncWorkerTest {

    private Application app;
    private StandInServer server;
    private String did;
    private XaasDatabase db;
    /** The service the system binds for an owner app; it runs the location tracker. */
    private ServiceController<DeviceAdminService> adminService;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = Enrolment.enrol(app);
        did = Enrolment.did(app);
        db = new XaasDatabase(app);
        adminService = Robolectric.buildService(DeviceAdminService.class).create();
        locationManager = shadowOf(app.getSystemService(LocationManager.class));
    }

    @After
    public void tearDown() {
        adminService.destroy();
        server.stop();
    }

    private void sync() throws Exception {
        ResourceFileUtils.scheduleXaasSync();
        Enrolment.runSyncs(app);
    }

    private void config(int checks, boolean forceLocationSharing) throws Exception {
        server.xaas.setConfig(did, new JSONObject().put("is_jbcheck_enabled", checks)
                .put("is_loc_check_enabled", checks).put("is_message_enabled", checks)
                .put("force_location_sharing", forceLocationSharing));
    }

    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void aSyncTakesTheConfigReportsTheDeviceAndExchangesMessagesAndRootChecks() throws Exception {
        config(1, false);
        String uuid = server.xaas.addMessage(did, "Hello", "Body");
        sync();

        assertTrue(app.getSharedPreferences("xaas", Context.MODE_PRIVATE).getBoolean("is_jbcheck_enabled", false));
        JSONObject device = server.xaas.deviceState(did);
        assertEquals("droid.mdm.message", device.getString("BUNDLEID"));
        assertEquals(app.getSystemService(LocationManager.class).isLocationEnabled(),
                device.getBoolean("os_location_services_enabled"));
        Cursor messages = db.getRecentMessages();
        assertEquals("Hello", messages.getString(1));
        assertEquals("Body", messages.getString(2));
        assertEquals(1, count(messages));
        assertEquals("0", server.xaas.acknowledgement(did, uuid).getString("is_read"));
        assertEquals(0, count(db.getUnsyncedMessages()));
        assertEquals(1, server.xaas.detections(did).size());
        // Without sharing forced (nor allowed by the user) the tracker stays off.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withTheLocationCheckForcedTheTrackerSavesFixesThatTheNextSyncUploads() throws Exception {
        config(1, true);
        sync();
        locationManager.simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        sync();

        List<JSONObject> locations = server.xaas.locations(did);
        assertEquals(1, locations.size());
        assertEquals("40.4168", locations.get(0).getString("loc_latitude"));
        assertEquals("-3.7038", locations.get(0).getString("loc_longitude"));
        assertEquals("0", locations.get(0).getString("flag"));
        assertEquals(0, count(db.getUnsyncedLocations()));
    }

    @Test
    public void checksTurnedOffStopTheTrackerAndNothingIsPulledOrUploadedButTheAuditIsTrimmed() throws Exception {
        config(1, true);
        sync();
        assertEquals(1, locationManager.getLocationUpdateListeners().size());

        config(0, true);
        String uuid = server.xaas.addMessage(did, "Hello", "Body");
        for (int i = 0; i < 1001; i++) {
            LocationTracker.saveLocation(app, fix(), 2);
        }
        sync();
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        assertNull(server.xaas.acknowledgement(did, uuid));
        assertEquals(0, count(db.getRecentMessages()));
        assertTrue(server.xaas.locations(did).isEmpty());
        // Kept, but trimmed to the newest 1000.
        assertEquals(1000, count(db.getUnsyncedLocations()));
        assertEquals(1, server.xaas.detections(did).size());
    }

    @Test
    public void rowsStayUnsyncedWhenTheServerCannotBeReached() throws Exception {
        config(1, false);
        server.xaas.addMessage(did, "Hello", "Body");
        sync();
        Cursor messages = db.getRecentMessages();
        db.markMessageRead(messages.getLong(0));
        messages.close();
        LocationTracker.saveLocation(app, fix(), 2);

        server.stop();
        sync();
        assertEquals(1, count(db.getUnsyncedMessages()));
        assertEquals(1, count(db.getUnsyncedLocations()));
    }
}
