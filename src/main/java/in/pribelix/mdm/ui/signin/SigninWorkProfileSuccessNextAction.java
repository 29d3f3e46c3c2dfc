/*
 * Debounced click handler for the success screen's next button, calling
 * SigninWorkProfileSuccessfullySetupFragment.next() to hand off into the new work profile.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class SigninWorkProfileSuccessNextAction extends DebouncingOnClickListener {
    final SigninWorkProfileSuccessfullySetupFragment fragment;

    SigninWorkProfileSuccessNextAction(SigninWorkProfileSuccessfullySetupFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick(View v) {
        fragment.next();
    }
}
