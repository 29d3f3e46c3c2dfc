/*
 * Called with the expired id on the timer thread, under the timer's lock.
 */
package app.work;

public interface WorkTimerListener
{
  void onTimeout(String workSpecId);
}
