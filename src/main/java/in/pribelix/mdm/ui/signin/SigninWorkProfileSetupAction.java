/*
 * Debounced click handler bound to the set-up button, starting managed work profile provisioning
 * through SigninWorkProfileSetupFragment.setupWorkProfile().
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class SigninWorkProfileSetupAction extends DebouncingOnClickListener {
    final SigninWorkProfileSetupFragment fragment;

    SigninWorkProfileSetupAction(SigninWorkProfileSetupFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick(View v) {
        fragment.setupWorkProfile();
    }
}
