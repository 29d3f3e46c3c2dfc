package app.work;

import android.content.Context;

import androidx.work.ForegroundInfo;
import androidx.work.ForegroundUpdater;
import androidx.work.Logger;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

import l1.d0_2;

public final class WorkForegroundUpdater implements ForegroundUpdater
{
  private static final String TAG = Logger.tagWithPrefix("WMFgUpdater");
  final k1.a_2 taskExecutor;
  private final n1.b_2 serialTaskExecutor;
  final d0_2 workSpecDao;

  public WorkForegroundUpdater(WorkDatabase workDatabase, k1.a_2 taskExecutor, n1.b_2 serialTaskExecutor)
  {
    this.taskExecutor = taskExecutor;
    this.serialTaskExecutor = serialTaskExecutor;
    workSpecDao = workDatabase.u();
  }

  public final ListenableFuture setForegroundAsync(Context context, UUID id, ForegroundInfo foregroundInfo)
  {
    SettableFuture future = SettableFuture.create();

    serialTaskExecutor.a(new SetForegroundRunnable(this, future, id, foregroundInfo, context));

    return future;
  }
}
