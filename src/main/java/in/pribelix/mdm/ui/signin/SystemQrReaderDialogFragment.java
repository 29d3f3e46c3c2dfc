package in.pribelix.mdm.ui.signin;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import in.pribelix.mdm.ui.kiosk.CancelDialogListener;

import in.pribelix.mdm.R;

/**
 * Confirmation shown before using the system QR reader. The caller must set authenticationFragment
 * before showing it. Cancel uses the shared CancelDialogListener.
 */
public class SystemQrReaderDialogFragment extends DialogFragment {
    SigninAuthenticationFragment authenticationFragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.qrcode_use_system_reader_dialog_message);
        builder.setPositiveButton(R.string.qrcode_dialog_ok_button, new SystemQrReaderDialogOkListener(this));
        builder.setNegativeButton(R.string.qrcode_dialog_cancel_button, CancelDialogListener.INSTANCE);
        return builder.create();
    }
}
