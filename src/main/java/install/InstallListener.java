package install;

import common.SetupError;

/**
 * Callback for ensureWorkingEnvironment: progress from 0 to 1, then either success or one error.
 */
public abstract class InstallListener {

    public InstallListener() {
    }

    /**
     * Progress between 0 and 1. Listeners that don't show progress need not override it.
     */
    public void onProgress(float progress) {
    }

    public abstract void onError(SetupError error);

    public abstract void onSuccess();
}
