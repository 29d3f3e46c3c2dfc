/*
 * Forwards a debounced click on the kiosk enable button to KioskSetupFragment.enableKioskMode,
 * filtering out rapid repeat taps.
 */
package in.pribelix.mdm.ui.kiosk;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class EnableKioskModeListener extends DebouncingOnClickListener {
  final KioskSetupFragment fragment;

  EnableKioskModeListener(KioskSetupFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void doClick(View v) {
    fragment.enableKioskMode();
  }
}
