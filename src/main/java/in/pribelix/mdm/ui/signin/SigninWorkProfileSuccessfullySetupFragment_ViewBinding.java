package in.pribelix.mdm.ui.signin;

import android.view.View;

import butterknife.internal.Utils;
import butterknife.Unbinder;

import in.pribelix.mdm.R;

/**
 * Sends the next button's clicks to the fragment's next().
 */
public class SigninWorkProfileSuccessfullySetupFragment_ViewBinding implements Unbinder {
    public SigninWorkProfileSuccessfullySetupFragment_ViewBinding(SigninWorkProfileSuccessfullySetupFragment target, View source) {
        View view;
        view = Utils.findRequiredView(source, R.id.button_signin_next, "method 'next'");
        view.setOnClickListener(new SigninWorkProfileSuccessNextAction(target));
    }

    @Override
    public void unbind() {}
}
