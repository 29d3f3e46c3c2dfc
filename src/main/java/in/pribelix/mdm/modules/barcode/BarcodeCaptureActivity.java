package in.pribelix.mdm.modules.barcode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.CameraController;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import callbacks.ImageProxyCompleteListener;

import capture.BarcodeCaptureCallback;
import capture.PermissionDeniedListener;

import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import device.Logger;

import in.pribelix.mdm.R;

import java.util.List;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeCaptureActivity extends AppCompatActivity {
    private ExecutorService analysisExecutor;
    private PreviewView previewView;
    private BarcodeScanner barcodeScanner;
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
            final InputImage inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
            barcodeCaptureActivity.barcodeScanner.process(inputImage)
                    .addOnSuccessListener(new BarcodeCaptureCallback(barcodeCaptureActivity))
                    .addOnCompleteListener(new ImageProxyCompleteListener(imageProxy));
        } else {
            // A frame without an image is closed at once, so the camera hands over the next one.
            imageProxy.close();
        }
    }

    private void startCamera() {
        final BarcodeScannerOptions.Builder barcodeScannerOptionsBuilder = new BarcodeScannerOptions.Builder();
        barcodeScannerOptionsBuilder.setBarcodeFormats(Barcode.FORMAT_QR_CODE);
        final BarcodeScannerOptions barCodeOptions = barcodeScannerOptionsBuilder.build();
        Preconditions.checkNotNull(barCodeOptions, "You must provide a valid BarcodeScannerOptions.");
        barcodeScanner = BarcodeScanning.getClient(barCodeOptions);
        final BarcodeCaptureCallback onBarcodeDetectorListener = new BarcodeCaptureCallback(this);
        // A single thread means analysis frames are handled one at a time, in order.
        analysisExecutor = Executors.newSingleThreadExecutor();
        final LifecycleCameraController cameraController = new LifecycleCameraController(this);
        try {
            // Only the first camera the provider reports is inspected for size tuning.
            final List<CameraInfo> infoList = ProcessCameraProvider.getInstance(this).get().getAvailableCameraInfos();
            if (!infoList.isEmpty()) {
                final CameraInfo cameraInfo = infoList.get(0);
                // Throws if that camera's info lacks the Camera2 implementation, since the
                // characteristics below are read through it.
                androidx.core.util.Preconditions.checkArgument(cameraInfo instanceof Camera2CameraInfoImpl, "CameraInfo doesn't contain Camera2 implementation.");
                final Camera2CameraInfo camera2CameraInfo = ((Camera2CameraInfoImpl) cameraInfo).getCamera2CameraInfo();
                final StreamConfigurationMap scalerStreamConfigurationMap = camera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (scalerStreamConfigurationMap != null) {
                    Logger.debug("Device supported resolutions: " + Arrays.toString(scalerStreamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)));
                }
                final Integer hardwareLevel = camera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (hardwareLevel != null) {
                    Logger.debug("Device hardware level: " + hardwareLevel);
                    // Level 2 is treated as legacy hardware, per the log, and gets smaller preview
                    // and analysis sizes; other levels keep the controller's defaults.
                    if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        cameraController.setPreviewTargetSize(new CameraController.OutputSize(new Size(640, 480)));
                        cameraController.setImageAnalysisTargetSize(new CameraController.OutputSize(new Size(352, 288)));
                        Log.d("Barcode-reader", "Applied lower resolutions for legacy hardware device:\nPreview resolution => 640 * 480\nAnalysis resolution => 352 * 288");
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // A failed or interrupted provider lookup surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
        cameraController.setEnabledUseCases(CameraController.IMAGE_ANALYSIS);
        cameraController.setCameraSelector(CameraSelector.DEFAULT_BACK_CAMERA);
        cameraController.setImageAnalysisAnalyzer(analysisExecutor, onBarcodeDetectorListener);
        // Binding to this activity's lifecycle lets the camera start and stop with it.
        cameraController.bindToLifecycle(this);
        previewView.setController(cameraController);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        (previewView = findViewById(R.id.preview)).setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        // Result launchers must be registered before the activity is started, so this stays in
        // onCreate.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new BarcodeCaptureCallback(this)
        );
        final int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Log.w("Barcode-reader", "Camera permission is not granted. Requesting permission.");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Denied before: the request is made again, and a further denial shows the dialog.
                Log.w("Barcode-reader", "Camera permission was denied before.");
            }
            permissionLauncher.launch(Manifest.permission.CAMERA);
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
