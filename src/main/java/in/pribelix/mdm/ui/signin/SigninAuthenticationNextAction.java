/*
 * Forwards a tap on the sign-in authentication screen's next control to
 * SigninAuthenticationFragment.next(), with rapid repeat clicks suppressed by
 * DebouncingOnClickListener.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class SigninAuthenticationNextAction extends DebouncingOnClickListener {
    final SigninAuthenticationFragment fragment;

    SigninAuthenticationNextAction(SigninAuthenticationFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick(View v) {
        fragment.next();
    }
}
