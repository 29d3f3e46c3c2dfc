/*
 * Wires the enrollment dialog's views. Each required view is found by id and cast into its field.
 * Debounced click listeners call next for the Next button and openQRCodeReader for the QR button.
 * A missing id makes findRequiredView fail with the quoted description, so the layout must contain
 * all six ids.
 */
package in.pribelix.mdm.ui.wear;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.pribelix.mdm.R;

public class WearEnrollDialogFragment_ViewBinding implements Unbinder {
    public WearEnrollDialogFragment_ViewBinding(WearEnrollDialogFragment wearEnrollDialogFragment, View view) {
        wearEnrollDialogFragment.mNodeNameTextView = Utils.castView(Utils.findRequiredView(view, R.id.textview_signin_nodeName, "field 'mNodeNameTextView'"), R.id.textview_signin_nodeName, "field 'mNodeNameTextView'", TextView.class);
        wearEnrollDialogFragment.mSigninKeyEditText = Utils.castView(Utils.findRequiredView(view, R.id.edittext_signin_key, "field 'mSigninKeyEditText'"), R.id.edittext_signin_key, "field 'mSigninKeyEditText'", EditText.class);
        wearEnrollDialogFragment.mSigninCodeEditText = Utils.castView(Utils.findRequiredView(view, R.id.edittext_signin_code, "field 'mSigninCodeEditText'"), R.id.edittext_signin_code, "field 'mSigninCodeEditText'", EditText.class);
        wearEnrollDialogFragment.mSigninRegionSpinner = Utils.castView(Utils.findRequiredView(view, R.id.spinner_signin_region, "field 'mSigninRegionSpinner'"), R.id.spinner_signin_region, "field 'mSigninRegionSpinner'", Spinner.class);
        // The Next view is looked up once and used both for the field and for its click listener.
        View nextView = Utils.findRequiredView(view, R.id.button_signin_next, "field 'mNextButton' and method 'next'");
        wearEnrollDialogFragment.mNextButton = Utils.castView(nextView, R.id.button_signin_next, "field 'mNextButton'", Button.class);
        nextView.setOnClickListener(new WearNextClickListener(wearEnrollDialogFragment));
        // The QR button has no field; the view keeps only its listener.
        Utils.findRequiredView(view, R.id.button_signin_qrcode, "method 'openQRCodeReader'").setOnClickListener(new WearQrClickListener(wearEnrollDialogFragment));
    }

    @Override
    public void unbind() {
        // Nothing to release
    }
}
