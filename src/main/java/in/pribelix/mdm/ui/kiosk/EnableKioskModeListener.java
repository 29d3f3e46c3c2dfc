package in.pribelix.mdm.ui.kiosk;

import binding.ClickHandler;

/**
 * Forwards a click on the enable-kiosk button to the fragment.
 */
final class EnableKioskModeListener extends ClickHandler {
  final KioskSetupFragment fragment;

  EnableKioskModeListener(KioskSetupFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void doClick() {
    fragment.enableKioskMode();
  }
}
