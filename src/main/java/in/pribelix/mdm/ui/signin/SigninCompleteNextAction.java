/*
 * Debounced click handler that calls SigninCompleteFragment.next() on the fragment passed in at
 * construction.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class SigninCompleteNextAction extends DebouncingOnClickListener {
    final SigninCompleteFragment fragment;

    SigninCompleteNextAction(SigninCompleteFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick(View v) {
        fragment.next();
    }
}
