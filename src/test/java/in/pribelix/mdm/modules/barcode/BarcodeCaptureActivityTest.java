/*
 * Drives BarcodeCaptureActivity with hand-made QrFrame camera frames, which it passes to
 * CameraController.deliverFrame, and also drives the camera permission flow. The first test grants
 * CAMERA and sends three frames: one without a code, one without an image and one holding a QR
 * code. After each it waits through QrFrame.waitFor until the frame is closed. The activity may
 * finish with RESULT_OK only after the coded frame. The second test denies the permission and
 * checks the explaining dialog. It also checks that the scanner finishes without a result and that
 * a new instance asks again.
 */
package in.pribelix.mdm.modules.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.Image;

import androidx.camera.view.CameraController;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import in.pribelix.mdm.R;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    @Test
    public void aFrameWithoutACodeIsSkippedAndTheFirstCodeIsReturned() throws Exception {
        // CAMERA is granted before setup, so the activity starts scanning instead of requesting
        // the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        BarcodeCaptureActivity activity = controller.get();

        QrFrame blank = new QrFrame(null);
        // deliverFrame must report the frame as taken; the wait then relies on the analyser
        // calling close.
        assertTrue(CameraController.deliverFrame(blank));
        QrFrame.waitFor(() -> blank.closed);
        // The blank frame was closed but the activity goes on, so a frame without a code is
        // skipped, not treated as a result.
        assertFalse(activity.isFinishing());
        // getImage returns null here, so the analyser must close a frame that has no image too.
        QrFrame noImage = new QrFrame(null) {
            @Override public Image getImage() { return null; }
        };
        assertTrue(CameraController.deliverFrame(noImage));
        QrFrame.waitFor(() -> noImage.closed);

        String url = "https://enrol.example.org/enroll?username=alice&password=s3cret";
        QrFrame code = new QrFrame(url);
        assertTrue(CameraController.deliverFrame(code));
        // Both must hold: the coded frame is released and the activity finishes.
        QrFrame.waitFor(() -> code.closed && activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the decoded Barcode under the "Barcode" extra, and its displayValue
        // must equal the encoded text exactly.
        Barcode barcode = shadowOf(activity).getResultIntent().getParcelableExtra("Barcode");
        assertEquals(url, barcode.displayValue);
        controller.destroy();
    }

    @Test
    public void aDeniedCameraPermissionIsExplainedAndClosesTheScanner() throws Exception {
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The denial is simulated by calling the callback directly with the request code and
        // permissions the activity itself asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.qrcode_no_camera_permission), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        QrFrame.waitFor(activity::isFinishing);
        // Closing after a denial sets no result intent, unlike the successful scan.
        assertNull(shadowOf(activity).getResultIntent());

        // Reopened after the denial, the scanner asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // A fresh instance built after the denial must request CAMERA again instead of giving up.
        BarcodeCaptureActivity again = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
    }
}
