/*
 * Holds only a prefixed WorkManager log tag for progress updates.
 */
package app.work;

import androidx.work.Logger;

public final class WorkProgressUpdaterTag
{
  private static final String TAG = Logger.tagWithPrefix("WorkProgressUpdater");
}
