// Stand-in for CameraX's ImageInfo (androidx.camera:camera-core is not available here).
package androidx.camera.core;

/** Metadata of a camera frame. */
public interface ImageInfo {
    /** Clockwise rotation that makes the frame upright: 0, 90, 180 or 270. */
    int getRotationDegrees();
}
