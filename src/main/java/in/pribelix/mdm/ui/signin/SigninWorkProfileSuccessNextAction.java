package in.pribelix.mdm.ui.signin;

import binding.BoundClickListener;

/**
 * Sends a tap to next(), which opens the new work profile.
 */
final class SigninWorkProfileSuccessNextAction extends BoundClickListener {
    final SigninWorkProfileSuccessfullySetupFragment fragment;

    SigninWorkProfileSuccessNextAction(SigninWorkProfileSuccessfullySetupFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick() {
        fragment.next();
    }
}
