/*
 * Tests QR-code enrolment from the sign-in screen with both readers. One is the app's own
 * BarcodeCaptureActivity, fed a QrFrame; the other is the system reader, answered by intent. setUp
 * makes the default ProxySelector record each URI it is asked about and send it to a port that was
 * bound and then closed, and tearDown restores the previous selector. The public static helpers
 * start and scan set up ownership, permissions and Play services and drive the launcher and
 * scanner screens. An enrolment counts as started when the fields are filled, the key field shows
 * an error and exactly the expected URL was requested.
 */
package in.pribelix.mdm.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.view.CameraController;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.permissions.ProvisioningPermissions;
import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;
import in.pribelix.mdm.modules.barcode.BarcodeCaptureActivity;
import in.pribelix.mdm.modules.barcode.QrFrame;
import in.pribelix.mdm.ui.launcher.LauncherActivity;

/**
 * Enrolment by QR code from the sign-in screen. The check-in request is seen by a proxy selector
 * (the URL it opens) and refused by a closed local port, so nothing leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class QrEnrolmentTest {
    /**
     * The scanned content; assertEnrolmentStarted expects its query values in the key and code
     * fields and its host as the region.
     */
    public static final String QR = "https://enrol.example.org/enroll?username=alice&password=s3cret";
    /**
     * A copy-on-write list, since select may run on a background thread while the test thread
     * reads the list.
     */
    private final List<URI> requests = new CopyOnWriteArrayList<>();
    private ProxySelector previous;
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Port 0 lets the system pick a free loopback port; closing the socket right away leaves
        // an address nothing listens on, so proxied connections are refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        final InetSocketAddress closed = (InetSocketAddress) socket.getLocalSocketAddress();
        socket.close();
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requests.add(uri);
                // Each URI is recorded before the refusing proxy is returned, so a request shows
                // up even though it never completes.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, closed));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide default so the recording selector does not carry over into later
        // tests.
        ProxySelector.setDefault(previous);
    }

    /** The app started as the home screen starts it, as device or profile owner, Play services present. */
    public static ActivityController<SignInActivity> start(Application app, boolean deviceOwner) {
        // The deviceOwner flag picks which ownership the launcher flow sees; the second test uses
        // device owner and the first profile owner.
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        if (deviceOwner) {
            shadowOf(dpm).setDeviceOwner(admin);
        } else {
            shadowOf(dpm).setProfileOwner(admin);
        }
        // What the owner's self-grants give on a device (the stand-in host only records them).
        shadowOf(app).grantPermissions(ProvisioningPermissions.getPermissions());
        // Background location and camera are granted on top of the provisioning permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA);
        // A Google Play services package at GoogleApiAvailabilityLight's version code, enabled, so
        // availability checks find Play services installed.
        PackageInfo gms = new PackageInfo();
        gms.packageName = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE;
        gms.versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gms);

        // The launcher runs with no status stored, and its next intent is reused so SignInActivity
        // gets whatever extras the launcher set.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(SignInActivity.class, next).setup();
    }

    /** Runs the scanner screen that the intent starts on a frame showing the code, and returns its result. */
    public static void scan(Activity caller, Intent scanner, String code) throws Exception {
        // Fails early if the caller started a different scanner.
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanner).setup();
        BarcodeCaptureActivity activity = controller.get();
        // waitFor blocks until the activity has finished, so the scanner's result is set before it
        // is read.
        CameraController.deliverFrame(new QrFrame(code));
        QrFrame.waitFor(activity::isFinishing);
        // The scanner's own result code and intent are handed back to the caller as the result for
        // this request, then the scanner is destroyed.
        shadowOf(caller).receiveResult(scanner, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.destroy();
    }

    /**
     * Checks that the scanned values reached the form and that the check-in request was tried.
     * Waiting for an error on the key field gives the refused request time to finish before
     * requests is compared. The list must then hold exactly one URI: the profile path with the
     * credentials and PushProtocol=GCM.
     */
    private void assertEnrolmentStarted(SignInActivity signIn) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        EditText key = signIn.findViewById(R.id.edittext_signin_key);
        assertEquals("alice", key.getText().toString());
        assertEquals("s3cret", ((EditText) signIn.findViewById(R.id.edittext_signin_code)).getText().toString());
        assertEquals("enrol.example.org", ((Spinner) signIn.findViewById(R.id.spinner_signin_region)).getSelectedItem().toString());
        QrFrame.waitFor(() -> key.getError() != null);
        assertEquals(Collections.singletonList(URI.create(
                "https://enrol.example.org/enroll/profile?username=alice&password=s3cret&PushProtocol=GCM")), requests);
    }

    @Test
    public void aScannedCodeEnrols() throws Exception {
        SignInActivity signIn = start(app, false).get();
        // A plain tap in this profile-owner setup opens the app's own scanner.
        signIn.findViewById(R.id.button_signin_qrcode).performClick();
        scan(signIn, shadowOf(signIn).getNextStartedActivityForResult().intent, QR);
        assertEnrolmentStarted(signIn);
    }

    @Test
    public void theSystemReaderEnrolsAndTheLongPressOffersTheOtherReader() throws Exception {
        SignInActivity signIn = start(app, true).get();
        // Next is pressed and the looper drained before the QR button is used.
        signIn.findViewById(R.id.button_signin_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A long press offers the other reader; confirming starts BarcodeCaptureActivity, which is
        // checked and then left without a result.
        signIn.findViewById(R.id.button_signin_qrcode).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BarcodeCaptureActivity.class.getName(),
                shadowOf(signIn).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A plain tap in this device-owner setup now starts the system reader's scan action, whose
        // answer is faked with the code under Intents.Scan.RESULT.
        signIn.findViewById(R.id.button_signin_qrcode).performClick();
        Intent scanner = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(Intents.Scan.ACTION, scanner.getAction());
        shadowOf(signIn).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, QR));
        assertEnrolmentStarted(signIn);
    }
}
