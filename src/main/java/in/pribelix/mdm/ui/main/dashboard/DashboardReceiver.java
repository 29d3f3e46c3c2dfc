/*
 * Refreshes the dashboard fragment on each broadcast that matches the filter it was registered
 * with, and ignores the intent's contents.
 */
package in.pribelix.mdm.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DashboardReceiver extends BroadcastReceiver {
    final DashboardFragment fragment;

    DashboardReceiver(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        fragment.refresh();
    }
}
