package in.pribelix.mdm.ui.signin;

import binding.BoundClickListener;

/**
 * Sends a tap to skipWorkProfileSetup, which leads to authentication.
 */
final class SigninWorkProfileSkipAction extends BoundClickListener {
    final SigninWorkProfileSetupFragment fragment;

    SigninWorkProfileSkipAction(SigninWorkProfileSetupFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick() {
        fragment.skipWorkProfileSetup();
    }
}
