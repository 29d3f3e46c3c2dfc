/*
 * Forwards a debounced click on the usage-access button to KioskSetupFragment.grantUsageAccess,
 * filtering out rapid repeat taps.
 */
package in.pribelix.mdm.ui.kiosk;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class GrantUsageAccessListener extends DebouncingOnClickListener {
  final KioskSetupFragment fragment;

  GrantUsageAccessListener(KioskSetupFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void doClick(View v) {
    fragment.grantUsageAccess();
  }
}
