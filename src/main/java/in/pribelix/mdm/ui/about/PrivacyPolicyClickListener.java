package in.pribelix.mdm.ui.about;

import binding.ClickHandler;

/**
 * Forwards a click on the privacy-policy button to the fragment.
 */
final class PrivacyPolicyClickListener extends ClickHandler {
  final AboutFragment fragment;

  PrivacyPolicyClickListener(AboutFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void doClick() {
    fragment.openPrivacyPolicy();
  }
}
