/*
 * Forwards a debounced click on the privacy-policy button to AboutFragment.openPrivacyPolicy,
 * filtering out rapid repeat taps.
 */
package in.pribelix.mdm.ui.about;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class PrivacyPolicyClickListener extends DebouncingOnClickListener {
  final AboutFragment fragment;

  PrivacyPolicyClickListener(AboutFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void doClick(View v) {
    fragment.openPrivacyPolicy();
  }
}
