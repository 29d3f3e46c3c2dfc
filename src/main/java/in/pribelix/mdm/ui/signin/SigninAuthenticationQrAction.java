/*
 * Debounced click handler that opens the QR code reader by calling
 * SigninAuthenticationFragment.openQRCodeReader() on the fragment it was built with.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class SigninAuthenticationQrAction extends DebouncingOnClickListener {
    final SigninAuthenticationFragment fragment;

    SigninAuthenticationQrAction(SigninAuthenticationFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick(View v) {
        fragment.openQRCodeReader();
    }
}
