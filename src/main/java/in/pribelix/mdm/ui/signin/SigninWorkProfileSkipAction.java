/*
 * Debounced click handler for the skip button, calling
 * SigninWorkProfileSetupFragment.skipWorkProfileSetup(), which moves the user to the
 * authentication screen.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class SigninWorkProfileSkipAction extends DebouncingOnClickListener {
    final SigninWorkProfileSetupFragment fragment;

    SigninWorkProfileSkipAction(SigninWorkProfileSetupFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick(View v) {
        fragment.skipWorkProfileSetup();
    }
}
