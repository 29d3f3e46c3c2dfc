// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle is not available here).
// The real getInstance returns a Guava ListenableFuture; Guava is not on the app's class path, so this
// stand-in returns the plain java.util.concurrent.Future that ListenableFuture extends.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.core.CameraInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** The process's camera provider: lists the device's cameras through CameraManager. */
public final class ProcessCameraProvider {
    private final CameraManager cameraManager;

    private ProcessCameraProvider(Context context) {
        cameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
    }

    public static Future<ProcessCameraProvider> getInstance(final Context context) {
        FutureTask<ProcessCameraProvider> future = new FutureTask<>(new Callable<ProcessCameraProvider>() {
            @Override
            public ProcessCameraProvider call() {
                return new ProcessCameraProvider(context);
            }
        });
        future.run();
        return future;
    }

    public List<CameraInfo> getAvailableCameraInfos() {
        List<CameraInfo> infos = new ArrayList<>();
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                infos.add(new Camera2CameraInfoImpl(cameraId, cameraManager.getCameraCharacteristics(cameraId)));
            }
        } catch (CameraAccessException e) {
            Log.e("ProcessCameraProvider", "Cannot list the cameras", e);
        }
        return infos;
    }
}
