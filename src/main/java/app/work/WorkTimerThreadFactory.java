/*
 * Builds scheduler threads from the default factory and names them WorkManager-WorkTimer-thread-
 * followed by a counter starting at 0.
 */
package app.work;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class WorkTimerThreadFactory implements ThreadFactory
{
  private int threadCount;

  WorkTimerThreadFactory()
  {
    threadCount = 0;
  }

  public final Thread newThread(Runnable runnable)
  {
    Thread thread = Executors.defaultThreadFactory().newThread(runnable);
    thread.setName(new StringBuilder("WorkManager-WorkTimer-thread-").append(threadCount).toString());
    ++threadCount;
    return thread;
  }
}
