package callbacks;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

/**
 * Closes the analysed frame once the scanner is done with it (success or failure), so the camera
 * can hand over the next frame.
 */
public final class ImageProxyCompleteListener implements OnCompleteListener<List<Barcode>> {
    private final ImageProxy imageProxy;

    public ImageProxyCompleteListener(ImageProxy imageProxy) {
        this.imageProxy = imageProxy;
    }

    @Override
    public void onComplete(@NonNull Task<List<Barcode>> task) {
        imageProxy.close();
    }
}
