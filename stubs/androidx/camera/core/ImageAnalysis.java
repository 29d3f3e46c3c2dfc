// Stand-in for CameraX's ImageAnalysis use case (androidx.camera:camera-core is not available here).
package androidx.camera.core;

import androidx.annotation.NonNull;

/** Image analysis use case; only its Analyzer interface is used here. */
public final class ImageAnalysis {
    private ImageAnalysis() {
    }

    /** Receives the camera frames; it must close each frame when done with it. */
    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }
}
