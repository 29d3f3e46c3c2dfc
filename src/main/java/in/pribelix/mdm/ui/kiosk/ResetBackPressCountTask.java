/*
 * Posted three seconds after the first back press of a burst to clear KioskHomeActivity's press
 * counter, which closes the exit window.
 */
package in.pribelix.mdm.ui.kiosk;

final class ResetBackPressCountTask implements Runnable {
  final KioskHomeActivity activity;

  ResetBackPressCountTask(KioskHomeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.backPressCount = 0;
  }
}
