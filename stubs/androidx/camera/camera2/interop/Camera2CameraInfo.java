// Stand-in for CameraX's Camera2CameraInfo (androidx.camera:camera-camera2 is not available here).
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;

/** Camera2 view of a camera: its id and the framework's CameraCharacteristics. */
public final class Camera2CameraInfo {
    private final String cameraId;
    private final CameraCharacteristics characteristics;

    public Camera2CameraInfo(String cameraId, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
    }

    public <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) {
        return characteristics.get(key);
    }
}
