// Stand-in for CameraX's CameraController (androidx.camera:camera-view is not available here).
// There is no camera behind it: a run plays the camera by handing frames to deliverFrame(), which
// gives each frame to the analyzer of the controller bound to a started lifecycle.
package androidx.camera.view;

import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Camera controller: the use cases, the camera and the analyzer that receives the frames. */
public abstract class CameraController {
    public static final int IMAGE_CAPTURE = 1;
    public static final int IMAGE_ANALYSIS = 1 << 1;

    /** Controllers bound to a lifecycle, most recent last (stand-in state). */
    static final List<CameraController> boundControllers = new ArrayList<>();

    private int enabledUseCases = IMAGE_CAPTURE | IMAGE_ANALYSIS;
    private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    private OutputSize previewTargetSize;
    private OutputSize imageAnalysisTargetSize;
    private Executor analysisExecutor;
    private ImageAnalysis.Analyzer analyzer;

    CameraController() {
    }

    public void setEnabledUseCases(int enabledUseCases) {
        this.enabledUseCases = enabledUseCases;
    }

    public void setCameraSelector(CameraSelector cameraSelector) {
        this.cameraSelector = cameraSelector;
    }

    public void setPreviewTargetSize(OutputSize targetSize) {
        previewTargetSize = targetSize;
    }

    public void setImageAnalysisTargetSize(OutputSize targetSize) {
        imageAnalysisTargetSize = targetSize;
    }

    public void setImageAnalysisAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
        this.analysisExecutor = executor;
        this.analyzer = analyzer;
    }

    /** Whether the camera is open for this controller (its lifecycle is started). */
    abstract boolean isCameraOpen();

    /**
     * Stand-in hook: the camera produces a frame. The most recently bound controller whose camera is
     * open, with image analysis enabled and an analyzer set, gets it on its analyzer executor; the
     * analyzer closes it. A frame that no analyzer takes is dropped (closed). Returns whether an
     * analyzer took the frame.
     */
    public static boolean deliverFrame(final ImageProxy frame) {
        CameraController target = null;
        synchronized (boundControllers) {
            for (int i = boundControllers.size() - 1; i >= 0 && target == null; i--) {
                CameraController controller = boundControllers.get(i);
                if (controller.isCameraOpen() && (controller.enabledUseCases & IMAGE_ANALYSIS) != 0
                        && controller.analyzer != null) {
                    target = controller;
                }
            }
        }
        if (target == null) {
            frame.close();
            return false;
        }
        final ImageAnalysis.Analyzer analyzer = target.analyzer;
        target.analysisExecutor.execute(new Runnable() {
            @Override
            public void run() {
                analyzer.analyze(frame);
            }
        });
        return true;
    }

    /** Requested resolution of a use case. */
    public static final class OutputSize {
        private final Size resolution;

        public OutputSize(Size resolution) {
            this.resolution = resolution;
        }
    }
}
