// Stand-in for CameraX's CameraInfo (androidx.camera:camera-core is not available here).
package androidx.camera.core;

/** Information about one camera of the device. */
public interface CameraInfo {
}
