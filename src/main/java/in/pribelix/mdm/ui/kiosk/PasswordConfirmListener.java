/*
 * Handles OK on the kiosk exit dialog by comparing the typed text with the PIN captured when the
 * dialog was built, and exits kiosk mode only when the two are exactly equal.
 */
package in.pribelix.mdm.ui.kiosk;

import android.content.DialogInterface;
import android.widget.EditText;

final class PasswordConfirmListener implements DialogInterface.OnClickListener {
  final KioskHomeActivity activity;
  final EditText passwordField;
  final String password;

  PasswordConfirmListener(KioskHomeActivity activity, EditText passwordField, String password) {
    this.activity = activity;
    this.passwordField = passwordField;
    this.password = password;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String enteredPassword = passwordField.getText().toString();
    // On a mismatch nothing else happens, so the dialog closes and kiosk mode stays on.
    if (enteredPassword.equals(password)) {
      activity.exitKiosk();
    }
  }

}
