/*
 * Ties one DownloadManager download to the package it installs and the URL it came from;
 * downloadId is filled in after the download is enqueued.
 */
package app.cosu;

final class DownloadEntry
{
  public Long downloadId;
  public final String packageName;
  public final String downloadLocation;

  @Override
  public final String toString()
  {
    return new StringBuilder("packageName: ").append(packageName).append(" downloadLocation: ").append(downloadLocation).toString();
  }

  public DownloadEntry(String packageName, String downloadLocation)
  {
    this.packageName = packageName;
    this.downloadLocation = downloadLocation;
  }
}
