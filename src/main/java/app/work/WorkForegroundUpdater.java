/*
 * Implements WorkManager's ForegroundUpdater by posting each setForeground request to the task
 * executor's task thread as a SetForegroundRunnable and returning that request's future straight
 * away. The runnable receives this updater, through which the package-visible foreground processor
 * and work-spec DAO are reachable, together with the future, work id, foreground info and context.
 */
package app.work;

import android.content.Context;

import androidx.work.ForegroundInfo;
import androidx.work.ForegroundUpdater;
import androidx.work.Logger;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.ForegroundProcessor;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public final class WorkForegroundUpdater implements ForegroundUpdater
{
  private static final String TAG = Logger.tagWithPrefix("WMFgUpdater");
  final ForegroundProcessor foregroundProcessor;
  private final TaskExecutor taskExecutor;
  final WorkSpecDao workSpecDao;

  public WorkForegroundUpdater(WorkDatabase workDatabase, ForegroundProcessor foregroundProcessor, TaskExecutor taskExecutor)
  {
    this.foregroundProcessor = foregroundProcessor;
    this.taskExecutor = taskExecutor;
    // The DAO is taken from the database once and reused for every request.
    workSpecDao = workDatabase.workSpecDao();
  }

  public final ListenableFuture setForegroundAsync(Context context, UUID id, ForegroundInfo foregroundInfo)
  {
    SettableFuture future = SettableFuture.create();

    taskExecutor.executeOnTaskThread(new SetForegroundRunnable(this, future, id, foregroundInfo, context));

    return future;
  }
}
