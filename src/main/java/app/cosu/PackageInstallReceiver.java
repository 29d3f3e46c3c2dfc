/*
 * Handles the broadcast a package installer session sends when its commit finishes, on behalf of
 * the SilentInstaller that owns it. It reports the package to the owner's downloader, logs
 * success, starts the system confirmation screen when the user must approve, and on any other
 * status unregisters both of the owner's receivers.
 */
package app.cosu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import device.Logger;

final class PackageInstallReceiver extends BroadcastReceiver
{
  final SilentInstaller owner;

  PackageInstallReceiver(SilentInstaller owner)
  {
    this.owner = owner;
  }

  public final void onReceive(Context context, Intent intent)
  {
    if (!"com.afwsamples.testdpc.INSTALL_COMPLETE".equals(intent.getAction()))
    {
      Logger.error("Install failed.");
    }
    else
    {
      // A broadcast without a status extra defaults to STATUS_FAILURE, so it takes the failure
      // branch.
      int result = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
      String packageName = intent.getStringExtra("android.content.pm.extra.PACKAGE_NAME");
      Logger.debug("PackageInstallerCallback: result=" + result + " packageName=" + packageName);
      
      if (packageName != null)
        this.owner.downloader.onPackageInstalled(packageName);

      switch (result)
      {
        case PackageInstaller.STATUS_SUCCESS:
          Logger.debug("Install succeeded.");
          break;
        case PackageInstaller.STATUS_PENDING_USER_ACTION:
          // the installer asks the user to confirm
          context.startActivity((Intent)intent.getParcelableExtra("android.intent.extra.INTENT"));
          break;
        default:
          Logger.error("Install failed.");
          owner.context.unregisterReceiver(owner.installReceiver);
          owner.context.unregisterReceiver(owner.downloadReceiver);
      }
    }
  }
}
