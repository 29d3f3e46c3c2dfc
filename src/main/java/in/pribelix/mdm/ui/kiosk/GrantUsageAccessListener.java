package in.pribelix.mdm.ui.kiosk;

import binding.ClickHandler;

/**
 * Forwards a click on the usage-access button to the fragment.
 */
final class GrantUsageAccessListener extends ClickHandler {
  final KioskSetupFragment fragment;

  GrantUsageAccessListener(KioskSetupFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void doClick() {
    fragment.grantUsageAccess();
  }
}
