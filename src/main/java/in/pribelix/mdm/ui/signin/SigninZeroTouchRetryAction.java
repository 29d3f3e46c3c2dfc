/*
 * Debounced click handler for the zero-touch retry button, calling
 * SigninZeroTouchFragment.retryEnrollment() on its bound fragment.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class SigninZeroTouchRetryAction extends DebouncingOnClickListener {
    final SigninZeroTouchFragment fragment;

    SigninZeroTouchRetryAction(SigninZeroTouchFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick(View v) {
        fragment.retryEnrollment();
    }
}
