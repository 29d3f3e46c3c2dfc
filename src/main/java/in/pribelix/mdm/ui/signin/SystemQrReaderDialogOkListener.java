/*
 * Positive-button handler for the system QR reader confirmation dialog. It acts on the
 * authentication fragment stored in the dialog, which the caller must set before showing the
 * dialog.
 */
package in.pribelix.mdm.ui.signin;

import android.content.DialogInterface;

public final class SystemQrReaderDialogOkListener implements DialogInterface.OnClickListener {

    public final SystemQrReaderDialogFragment dialogFragment;

    public SystemQrReaderDialogOkListener(SystemQrReaderDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The camera permission is requested first and the barcode scanner opened next, both on
        // the same SigninAuthenticationFragment.
        dialogFragment.authenticationFragment.requestCameraPermission();
        dialogFragment.authenticationFragment.openBarcodeScanner();
    }
}
