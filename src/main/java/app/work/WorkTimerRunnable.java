/*
 * Fires one WorkTimer entry: under the timer's lock it removes this key's runnable and, if one was
 * still there, removes and calls the matching listener; a missing runnable means the timer was
 * already stopped, which is only logged.
 */
package app.work;

import androidx.work.Logger;

public final class WorkTimerRunnable implements Runnable
{
  private final WorkTimer timer;
  private final String timerKey;

  WorkTimerRunnable(WorkTimer timer, String timerKey)
  {
    this.timer = timer;
    this.timerKey = timerKey;
  }

  public final void run()
  {
    synchronized (this.timer.lock)
    {
      Runnable runnable = (Runnable)this.timer.timerRunnables.remove(this.timerKey);
      if (runnable != null)
      {
        WorkTimerListener listener = (WorkTimerListener)this.timer.timerListeners.remove(this.timerKey);
        if (listener != null)
          listener.onTimeout(this.timerKey);
      }
      else
      {
        Logger.get().debug("WrkTimerRunnable", String.format("Timer with %s is already marked as complete.", new Object[] { this.timerKey }));
      }
    }
  }
}
