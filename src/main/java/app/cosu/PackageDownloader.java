/*
 * Keeps one process-wide list of package downloads queued through DownloadManager and installs
 * each file once its download completes. enqueueDownload records the id DownloadManager returns
 * against the package; onDownloadComplete looks that id up, streams the downloaded file into a
 * package installer session and returns the id, or null for an id it never queued.
 */
package app.cosu;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final class PackageDownloader
{
  private static PackageDownloader instance;
  /**
   * Entries are appended and not removed by this class, so a completed id still matches later
   * lookups.
   */
  private ArrayList downloads;

  public final void enqueueDownload(DownloadManager downloadManager, String packageName, String downloadLocation)
  {
    DownloadEntry entry = new DownloadEntry(packageName, downloadLocation);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLocation));
    // enqueue returns the system's id for this download, and the completion handler later passes
    // that same id back.
    Long downloadId = downloadManager.enqueue(request);
    Log.d("CosuSetup", "Starting download: DownloadId=" + downloadId);
    entry.downloadId = downloadId;
    downloads.add(entry);
  }

  public final Long onDownloadComplete(Context context, DownloadManager downloadManager, Long downloadId)
  {
    Iterator iterator = downloads.iterator();

    DownloadEntry entry;
    while (true)
    {
      if (!iterator.hasNext())
      {
         Log.w("CosuSetup", "Unknown download id: " + downloadId);
         return null;
      }
      
      entry = (DownloadEntry)iterator.next();
      // Compared with equals, since both are boxed Longs and == would compare references.
      if (downloadId.equals(entry.downloadId))
        break;
    }
    
    Log.d("CosuSetup", new StringBuilder("Package download complete: ").append(entry.packageName).toString());
    
    try
    {
      // The stream over this descriptor is handed to the installer, which closes it in its finally
      // block.
      ParcelFileDescriptor descriptor = downloadManager.openDownloadedFile(downloadId);
      PackageInstallerHelper.installPackage(context, new FileInputStream(descriptor.getFileDescriptor()), entry.packageName);
      
    } catch (IOException exception) {
      
      Log.e("CosuSetup", new StringBuilder("Error installing package: ").append(entry.packageName).toString(), exception);
    }

    // Returned even when installing threw, since that failure is only logged.
    return entry.downloadId;
  }

  private PackageDownloader()
  {
    downloads = new ArrayList();
  }

  public static PackageDownloader getInstance()
  {
    if (instance == null)
      instance = new PackageDownloader();
    
    return instance;
  }

  public final void onPackageInstalled(String packageName)
  {
    Log.d("CosuSetup", "Package install complete: " + packageName);
    
    for (Iterator iterator = downloads.iterator(); iterator.hasNext();)
      if (packageName.equals(((DownloadEntry)iterator.next()).packageName))
        break;
  }
}
