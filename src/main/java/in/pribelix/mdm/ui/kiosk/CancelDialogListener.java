package in.pribelix.mdm.ui.kiosk;

import android.content.DialogInterface;

/**
 * Cancel button: closes the dialog and kiosk mode stays on.
 */
public final class CancelDialogListener implements
        DialogInterface.OnClickListener {

  /** Shared instance for dialogs that only need to be cancelled. */
  public static final CancelDialogListener INSTANCE = new CancelDialogListener();

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
