/*
 * Binds SigninWorkProfileSetupFragment's layout: it stores the skip button in the fragment's field
 * and attaches debounced click handlers for skip and setup.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;
import android.widget.Button;

import butterknife.internal.Utils;
import butterknife.Unbinder;

import in.pribelix.mdm.R;

public class SigninWorkProfileSetupFragment_ViewBinding implements Unbinder {
    public SigninWorkProfileSetupFragment_ViewBinding(SigninWorkProfileSetupFragment target, View source) {
        View view;
        // findRequiredView throws if the ID is missing from the inflated layout, so both button
        // IDs must exist in fragment_signin_work_profile_setup.
        view = Utils.findRequiredView(source, R.id.button_signin_skipWorkProfile, "field 'skipWorkProfileButton' and method 'skipWorkProfileSetup'");
        target.skipWorkProfileButton = Utils.castView(view, R.id.button_signin_skipWorkProfile,"field 'skipWorkProfileButton'", Button.class);
        view.setOnClickListener( new SigninWorkProfileSkipAction(target));
        view = Utils.findRequiredView(source, R.id.button_signin_setupWorkProfile, "method 'setupWorkProfile'");
        view.setOnClickListener(new SigninWorkProfileSetupAction(target));
    }

    @Override
    public void unbind() {}
}
