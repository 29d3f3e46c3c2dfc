/*
 * Attaches SigninDeviceSetupFragment's next handler to button_signin_next, the same id the
 * completion page binds, which must exist or binding throws.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import in.pribelix.mdm.R;

public class SigninDeviceSetupFragment_ViewBinding implements Unbinder {

    public SigninDeviceSetupFragment_ViewBinding(SigninDeviceSetupFragment target, View source) {
        View view = Utils.findRequiredView(source, R.id.button_signin_next, "method 'next'");
        view.setOnClickListener(new SigninDeviceSetupNextAction(target));
    }

    @Override
    public void unbind() {}
}
