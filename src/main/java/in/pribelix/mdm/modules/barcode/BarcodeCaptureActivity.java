package in.pribelix.mdm.modules.barcode;

import android.app.AlertDialog;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import b2.e_2;

import callbacks.ImageProxyCompleteListener;

import capture.BarcodeCaptureCallback;
import capture.PermissionDeniedListener;

import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.vision.barcode.internal.BarcodeScannerImpl;
import com.google.mlkit.vision.barcode.internal.d_2;

import d0.a2_2;
import d0.v_2;

import in.pribelix.mdm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.AppLogger;

import m4.c_2;

import q4.a_2;

public final class BarcodeCaptureActivity extends AppCompatActivity {
    private ExecutorService analysisExecutor;
    private PreviewView previewView;
    private BarcodeScannerImpl barcodeScanner;
    private ActivityResultLauncher<String> permissionLauncher;
    public static final int DEFAULT_STATE = 0;

    /**
     * Runs on the permission result; the camera is started only after a grant, and a denial shows
     * a dialog instead.
     */
    public static void onCameraPermissionResult(final BarcodeCaptureActivity barcodeCaptureActivity, final Boolean isGranted) {
        if (isGranted) {
            Log.d("Barcode-reader", "Camera permission granted - starts the camera");
            barcodeCaptureActivity.startCamera();
        } else {
            Log.e("Barcode-reader", "Permission not granted");

            final PermissionDeniedListener onClickListener = new PermissionDeniedListener(barcodeCaptureActivity);
            new AlertDialog.Builder(barcodeCaptureActivity)
                    .setTitle("")
                    .setMessage(R.string.qrcode_no_camera_permission)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .show();
        }
    }

    public static void scanImage(final BarcodeCaptureActivity barcodeCaptureActivity, final ImageProxy imageProxy) {
        final Image mediaImage = imageProxy.getImage();
        if (mediaImage != null) {
            // Passing the frame's rotation lets the scanner read codes whatever the device
            // orientation.
            final a_2 fromMediaImage = a_2.a(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
            barcodeCaptureActivity.barcodeScanner.process(fromMediaImage)
                    .addOnSuccessListener(new BarcodeCaptureCallback(barcodeCaptureActivity))
                    .addOnCompleteListener(new ImageProxyCompleteListener(imageProxy, 10));
        }
    }

    private void startCamera() {
        final m4.b_2 barcodeScannerOptionsBuilder = new m4.b_2();
        barcodeScannerOptionsBuilder.b();
        final c_2 barCodeOptions = barcodeScannerOptionsBuilder.a();
        Preconditions.checkNotNull(barCodeOptions, "You must provide a valid BarcodeScannerOptions.");
        barcodeScanner = ((d_2) k4.h_2.c().a(d_2.class)).a(barCodeOptions);
        final BarcodeCaptureCallback onBarcodeDetectorListener = new BarcodeCaptureCallback(this);
        // A single thread means analysis frames are handled one at a time, in order.
        analysisExecutor = Executors.newSingleThreadExecutor();
        final LifecycleCameraController cameraController = new LifecycleCameraController(this);
        try {
            // Only the first camera the provider reports is inspected for size tuning.
            final ArrayList infoList = ((ProcessCameraProvider) ProcessCameraProvider.getInstance(this).get()).d();
            if (!infoList.isEmpty()) {
                final v_2 cameraInfo = (v_2) infoList.get(0);
                // Throws if that camera's info lacks the Camera2 implementation, since the
                // characteristics below are read through it.
                androidx.core.util.Preconditions.checkArgument(cameraInfo instanceof Camera2CameraInfoImpl, "CameraInfo doesn't contain Camera2 implementation.");
                final e_2 camera2CameraInfo = ((Camera2CameraInfoImpl) cameraInfo).b();
                final StreamConfigurationMap scalerStreamConfigurationMap = (StreamConfigurationMap) camera2CameraInfo.I(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (scalerStreamConfigurationMap != null) {
                    AppLogger.d("Device supported resolutions: " + Arrays.toString(scalerStreamConfigurationMap.getOutputSizes(35)));
                }
                final Integer hardwareLevel = (Integer) camera2CameraInfo.I(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (hardwareLevel != null) {
                    AppLogger.d("Device hardware level: " + hardwareLevel);
                    // Level 2 is treated as legacy hardware, per the log, and gets smaller preview
                    // and analysis sizes; other levels keep the controller's defaults.
                    if (hardwareLevel == 2) {
                        cameraController.setPreviewTargetSize(new a2_2(new Size(640, 480)));
                        cameraController.setImageAnalysisTargetSize(new a2_2(new Size(352, 288)));
                        Log.d("Barcode-reader", "Applied lower resolutions for legacy hardware device:\nPreview resolution => 640 * 480\nAnalysis resolution => 352 * 288");
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // A failed or interrupted provider lookup surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
        cameraController.i();
        cameraController.c();
        cameraController.setImageAnalysisAnalyzer(analysisExecutor, onBarcodeDetectorListener);
        // Binding to this activity's lifecycle lets the camera start and stop with it.
        cameraController.bindToLifecycle(this);
        previewView.setController(cameraController);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        (previewView = (PreviewView) findViewById(R.id.preview)).e(2);
        // Result launchers must be registered before the activity is started, so this stays in
        // onCreate.
        permissionLauncher = registerForActivityResult(
                new o.c_2(),
                new BarcodeCaptureCallback(this)
        );
        final int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
        if (permissionStatus == 0) {
            startCamera();
        } else {
            Log.w("Barcode-reader", "Camera permission is not granted. Requesting permission.");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                // When a rationale is expected, no request is launched and the camera stays off.
                return;
            }
            permissionLauncher.launch("android.permission.CAMERA");
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Both fields are null when the camera never started, for example after a denial.
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
    }
}
