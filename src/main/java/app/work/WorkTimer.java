/*
 * Runs one ten-minute timeout per work-spec id on a single scheduler thread and calls that id's
 * listener when it expires. startTimer and stopTimer change the runnable and listener maps only
 * while holding lock, which WorkTimerRunnable also takes before it reads them, so a timer stopped
 * before it fires finds its entry gone and calls no listener.
 */
package app.work;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import androidx.work.Logger;

public final class WorkTimer
{
  private static final String TAG = Logger.tagWithPrefix("WorkTimer");
  /**
   * Both maps are keyed by work-spec id; startTimer adds to both and stopTimer or a firing timer
   * removes from both.
   */
  final HashMap timerRunnables;
  final HashMap timerListeners;
  final Object lock;
  private final ScheduledExecutorService scheduler;

  public WorkTimer()
  {
    ThreadFactory threadFactory = new WorkTimerThreadFactory();
    timerRunnables = new HashMap();
    timerListeners = new HashMap();
    lock = new Object();
    scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
  }

  public final void shutdown()
  {
    // shutdownNow also discards timers still waiting, so their listeners are never called.
    if (!this.scheduler.isShutdown())
      this.scheduler.shutdownNow();
  }

  public final void startTimer(String workSpecId, WorkTimerListener listener)
  {
    synchronized (this.lock)
    {
      Logger.get().debug(TAG, String.format("Starting timer for %s", new Object[] { workSpecId }));
      // Clears any earlier entry for this id first, so each id holds at most one listener.
      stopTimer(workSpecId);
      WorkTimerRunnable timerRunnable = new WorkTimerRunnable(this, workSpecId);
      timerRunnables.put(workSpecId, timerRunnable);
      timerListeners.put(workSpecId, listener);
      // fires after ten minutes
      this.scheduler.schedule(timerRunnable, 600000L, TimeUnit.MILLISECONDS);
    }
  }

  public final void stopTimer(String workSpecId)
  {
    synchronized (this.lock)
    {
      if (timerRunnables.remove(workSpecId) != null)
      {
        Logger.get().debug(TAG, String.format("Stopping timer for %s", new Object[] { workSpecId }));
        timerListeners.remove(workSpecId);
      }
    }
  }
}
