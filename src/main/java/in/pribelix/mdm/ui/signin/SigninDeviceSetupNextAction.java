/*
 * Debounced click handler that advances the device setup step by calling
 * SigninDeviceSetupFragment.next() on its bound fragment.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class SigninDeviceSetupNextAction extends DebouncingOnClickListener {
    final SigninDeviceSetupFragment fragment;

    SigninDeviceSetupNextAction(SigninDeviceSetupFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick(View v) {
        fragment.next();
    }
}
