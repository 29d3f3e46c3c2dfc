/*
 * Binds SigninAuthenticationFragment's views and click handlers from its inflated layout. The
 * constructor finds each required view by id, casts it to the field's widget type and assigns it
 * to the target. It then attaches listeners built around the target to the next button, and a tap
 * listener and a long-press listener to the QR button.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import in.pribelix.mdm.R;

public class SigninAuthenticationFragment_ViewBinding implements Unbinder {

    public SigninAuthenticationFragment_ViewBinding(SigninAuthenticationFragment target, View source) {

        // findRequiredView throws with the given description when the id is absent, so a layout
        // missing any of these ids stops the binding.
        target.mSigninKeyEditText = Utils.castView(Utils.findRequiredView(source, R.id.edittext_signin_key, "field 'mSigninKeyEditText'"), R.id.edittext_signin_key, "field 'mSigninKeyEditText'", EditText.class);
        target.mSigninCodeEditText = Utils.castView(Utils.findRequiredView(source, R.id.edittext_signin_code, "field 'mSigninCodeEditText'"), R.id.edittext_signin_code, "field 'mSigninCodeEditText'", EditText.class);
        target.mSigninRegionSpinner = Utils.castView(Utils.findRequiredView(source, R.id.spinner_signin_region, "field 'mSigninRegionSpinner'"), R.id.spinner_signin_region, "field 'mSigninRegionSpinner'", Spinner.class);
        // The next button is looked up once, then both stored in mNextButton and given the click
        // listener.
        View nextView = Utils.findRequiredView(source, R.id.button_signin_next, "field 'mNextButton' and method 'next'");
        target.mNextButton = Utils.castView(nextView, R.id.button_signin_next, "field 'mNextButton'", Button.class);
        nextView.setOnClickListener(new SigninAuthenticationNextAction(target));
        target.mAllowBackgroundPermissionStepsTextView = Utils.castView(Utils.findRequiredView(source, R.id.textView_signin_allowBackgroundPermissionSteps, "field 'mAllowBackgroundPermissionStepsTextView'"), R.id.textView_signin_allowBackgroundPermissionSteps, "field 'mAllowBackgroundPermissionStepsTextView'", TextView.class);

        // The QR button gets both listeners but is stored in no field.
        View view = Utils.findRequiredView(source, R.id.button_signin_qrcode, "method 'openQRCodeReader' and method 'openQRCodeReaderLongClick'");
        view.setOnClickListener(new SigninAuthenticationQrAction(target));
        view.setOnLongClickListener(new SigninAuthenticationQrLongClickListener(target));

    }

    @Override
    public void unbind() {}
}
