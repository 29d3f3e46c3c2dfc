package mainthread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import app.work.SerialExecutor;

/**
 * Wrapper class to simplify calling {@code Handler} for switching to main thread.
 *
 * This includes a Serial Executor, a Main Thread Executor, and simple main thread posting feature.
 */
public final class MainThreadHelper {
  /**
   * Bound to the main looper explicitly, so the helper can be built on any thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Executor executor = new MainThreadExecutor(this);
  private final SerialExecutor serialExecutor;

  /**
   * Creates a new main thread helper.
   *
   * A serial executor will be created based on this executor.
   *
   * @param executor the executor service to be choose for the serial executor.
   */
  public MainThreadHelper(Executor executor) {
    // Tasks passed to execute run one at a time on this executor, not on the main thread.
    this.serialExecutor = new SerialExecutor(executor);
  }

  /** Executes command on a serial executor. */
  public void execute(Runnable command) {
    // This does not switch to the main thread; use postToMain or getExecutor for that.
    this.serialExecutor.execute(command);
  }

  /** Returns a serial executor (based on arg executor which is passed into constructor). */
  public SerialExecutor getSerialExecutor() {
    return serialExecutor;
  }

  /** Returns an executor that posts tasks to the main thread. */
  public Executor getExecutor() {
    return executor;
  }

  /** Post a runnable to the main thread. */
  public void postToMain(Runnable run) {
    handler.post(run);
  }
}
