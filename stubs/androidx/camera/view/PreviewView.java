// Stand-in for CameraX's PreviewView (androidx.camera:camera-view is not available here).
// There is no camera picture to show: the view only keeps its settings and controller.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** View that shows the camera preview of a controller. */
public final class PreviewView extends FrameLayout {
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
    private CameraController controller;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    public void setController(CameraController controller) {
        this.controller = controller;
    }

    /** How the preview is drawn: a SurfaceView (PERFORMANCE) or a TextureView (COMPATIBLE). */
    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }
}
