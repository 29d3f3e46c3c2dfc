package capture;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;

import in.pribelix.mdm.modules.barcode.BarcodeCaptureActivity;

import java.util.List;

/**
 * The scanner screen's callbacks: the camera permission result, each analysis frame, and the
 * barcodes found in a frame. The first barcode found is returned to the caller as RESULT_OK with
 * the extra "Barcode" (a vision {@link com.google.android.gms.vision.barcode.Barcode}, whose
 * displayValue the callers read), and the screen closes.
 */
public final class BarcodeCaptureCallback implements ActivityResultCallback<Boolean>,
        ImageAnalysis.Analyzer, OnSuccessListener<List<Barcode>> {
    private final BarcodeCaptureActivity activity;

    public BarcodeCaptureCallback(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Boolean isGranted) {
        BarcodeCaptureActivity.onCameraPermissionResult(activity, isGranted);
    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        BarcodeCaptureActivity.scanImage(activity, imageProxy);
    }

    @Override
    public void onSuccess(List<Barcode> barcodes) {
        if (barcodes.isEmpty()) {
            return;
        }
        com.google.android.gms.vision.barcode.Barcode barcode = new com.google.android.gms.vision.barcode.Barcode();
        barcode.displayValue = barcodes.get(0).getDisplayValue();
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("Barcode", barcode));
        activity.finish();
    }
}
