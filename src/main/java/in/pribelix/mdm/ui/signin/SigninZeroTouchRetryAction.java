package in.pribelix.mdm.ui.signin;

import binding.BoundClickListener;

/**
 * Sends a tap to the zero-touch fragment's retryEnrollment().
 */
final class SigninZeroTouchRetryAction extends BoundClickListener {
    final SigninZeroTouchFragment fragment;

    SigninZeroTouchRetryAction(SigninZeroTouchFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick() {
        fragment.retryEnrollment();
    }
}
