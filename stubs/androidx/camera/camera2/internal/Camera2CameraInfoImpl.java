// Stand-in for CameraX's Camera2CameraInfoImpl (androidx.camera:camera-camera2 is not available here).
package androidx.camera.camera2.internal;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraInfo;

/** A camera known to the Camera2 framework API, with the characteristics CameraManager reports. */
public final class Camera2CameraInfoImpl implements CameraInfo {
    private final Camera2CameraInfo camera2CameraInfo;

    public Camera2CameraInfoImpl(String cameraId, CameraCharacteristics characteristics) {
        camera2CameraInfo = new Camera2CameraInfo(cameraId, characteristics);
    }

    public Camera2CameraInfo getCamera2CameraInfo() {
        return camera2CameraInfo;
    }
}
