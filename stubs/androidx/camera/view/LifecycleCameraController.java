// Stand-in for CameraX's LifecycleCameraController (androidx.camera:camera-view is not available here).
package androidx.camera.view;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** Controller whose camera opens while its lifecycle is started and is released when it is destroyed. */
public final class LifecycleCameraController extends CameraController {
    private final Context context;
    private LifecycleOwner lifecycleOwner;

    public LifecycleCameraController(Context context) {
        this.context = context;
    }

    /** Must be called on the main thread. */
    public void bindToLifecycle(LifecycleOwner owner) {
        lifecycleOwner = owner;
        synchronized (boundControllers) {
            boundControllers.add(this);
        }
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    synchronized (boundControllers) {
                        boundControllers.remove(LifecycleCameraController.this);
                    }
                }
            }
        });
    }

    @Override
    boolean isCameraOpen() {
        return lifecycleOwner != null
                && lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }
}
