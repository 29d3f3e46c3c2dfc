package in.pribelix.mdm.ui.signin;

import binding.BoundClickListener;

/**
 * Sends a tap to the complete fragment's next().
 */
final class SigninCompleteNextAction extends BoundClickListener {
    final SigninCompleteFragment fragment;

    SigninCompleteNextAction(SigninCompleteFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick() {
        fragment.next();
    }
}
