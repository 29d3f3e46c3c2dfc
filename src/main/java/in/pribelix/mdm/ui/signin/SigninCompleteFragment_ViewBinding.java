/*
 * Attaches SigninCompleteFragment's next handler to button_signin_next, which must exist in the
 * bound layout or binding throws.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import in.pribelix.mdm.R;

public class SigninCompleteFragment_ViewBinding implements Unbinder {

    public SigninCompleteFragment_ViewBinding(SigninCompleteFragment target, View source) {
        View view = Utils.findRequiredView(source, R.id.button_signin_next, "method 'next'");
        view.setOnClickListener(new SigninCompleteNextAction(target));
    }

    @Override
    public void unbind() {}
}
