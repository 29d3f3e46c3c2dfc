// Stand-in for CameraX's CameraSelector (androidx.camera:camera-core is not available here).
package androidx.camera.core;

/** Chooses the camera a controller uses. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    /** The camera on the back of the device. */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }
}
