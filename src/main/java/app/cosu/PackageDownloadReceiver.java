/*
 * Receives download broadcasts for SilentInstaller and passes each completed download's id, with
 * the owner's download manager, to the owner's downloader; any other action is only logged as a
 * failure.
 */
package app.cosu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import device.Logger;

final class PackageDownloadReceiver extends BroadcastReceiver
{
  final SilentInstaller owner;

  PackageDownloadReceiver(SilentInstaller owner)
  {
    this.owner = owner;
  }

  public final void onReceive(Context context, Intent intent)
  {
    if (!"android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction()))
    {
      Logger.error("Download failed.");
    }
    else
    {
      // A broadcast without the id extra yields 0.
      long downloadId = intent.getLongExtra("extra_download_id", 0L);
      Logger.debug("Download complete with id: " + downloadId);
      this.owner.downloader.onDownloadComplete(context, this.owner.downloadManager, Long.valueOf(downloadId));
    }
  }
}
