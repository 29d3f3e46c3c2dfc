/*
 * Forwards every broadcast it receives to the fragment that created it, which reloads its
 * application list; the intent itself is ignored.
 */
package app.cosu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PackageChangeReceiver extends BroadcastReceiver
{
  final ApplicationListFragment fragment;

  PackageChangeReceiver(ApplicationListFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void onReceive(Context context, Intent intent)
  {
    fragment.refreshList();
  }
}
