/*
 * Exits kiosk mode when KioskHomeActivity receives its DEVICE_WITHDRAWN broadcast, skipping the
 * PIN dialog entirely.
 */
package in.pribelix.mdm.ui.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class WithdrawReceiver extends BroadcastReceiver {
  final KioskHomeActivity activity;

  WithdrawReceiver(KioskHomeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    activity.exitKiosk();
  }
}
