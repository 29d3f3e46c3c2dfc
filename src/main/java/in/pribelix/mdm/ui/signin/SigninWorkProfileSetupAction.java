package in.pribelix.mdm.ui.signin;

import binding.BoundClickListener;

/**
 * Sends a tap to setupWorkProfile, which starts managed profile provisioning.
 */
final class SigninWorkProfileSetupAction extends BoundClickListener {
    final SigninWorkProfileSetupFragment fragment;

    SigninWorkProfileSetupAction(SigninWorkProfileSetupFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick() {
        fragment.setupWorkProfile();
    }
}
