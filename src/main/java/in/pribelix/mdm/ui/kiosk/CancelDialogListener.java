package in.pribelix.mdm.ui.kiosk;

import android.content.DialogInterface;

/**
 * Cancel button: closes the dialog and kiosk mode stays on.
 */
final class CancelDialogListener implements
        DialogInterface.OnClickListener {

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
