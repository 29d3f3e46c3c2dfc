/*
 * Contract for one password requirement: its status, its message and an intent to fix it.
 */
package app.policy;

import android.app.PendingIntent;

interface PasswordCheck {
  PendingIntent getSettingsIntent();

  String getMessage();

  boolean isPasswordSufficient();
}
