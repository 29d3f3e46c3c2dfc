/*
 * Long-press handler that routes to SigninAuthenticationFragment.openQRCodeReaderLongClick(), a
 * separate path from the plain QR tap handler.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

final class SigninAuthenticationQrLongClickListener implements View.OnLongClickListener {
    final SigninAuthenticationFragment fragment;

    SigninAuthenticationQrLongClickListener(SigninAuthenticationFragment target) {
        this.fragment = target;
    }

    @Override
    public boolean onLongClick(View arg) {
        fragment.openQRCodeReaderLongClick();
        // Returning true consumes the long press, so Android does not also deliver an ordinary
        // click for the same touch.
        return true;
    }
}
