// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core is not available here).
package androidx.camera.core;

import android.media.Image;

/** One camera frame handed to an analyzer; the analyzer closes it when done with it. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
