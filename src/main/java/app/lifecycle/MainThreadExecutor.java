/*
 * Executor that queues every task on the main thread's looper through one static Handler, so tasks
 * run later even when submitted from the main thread.
 */
package app.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private static final Handler mainHandler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void execute(final Runnable runnable) {
        MainThreadExecutor.mainHandler.post(runnable);
    }
}
