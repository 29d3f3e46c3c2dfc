package in.pribelix.mdm.ui.signin;

import binding.BoundClickListener;

/**
 * Sends a tap to the authentication fragment's next().
 */
final class SigninAuthenticationNextAction extends BoundClickListener {
    final SigninAuthenticationFragment fragment;

    SigninAuthenticationNextAction(SigninAuthenticationFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick() {
        fragment.next();
    }
}
