package in.pribelix.mdm.ui.signin;

import binding.BoundClickListener;

/**
 * Sends a tap to the authentication fragment's QR reader.
 */
final class SigninAuthenticationQrAction extends BoundClickListener {
    final SigninAuthenticationFragment fragment;

    SigninAuthenticationQrAction(SigninAuthenticationFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick() {
        fragment.openQRCodeReader();
    }
}
