/*
 * Records the result of adding the work account in default shared preferences. On error it logs
 * and stores status "error" with the error text. On success it stores the user id, status
 * "provisioned" and the device hint. The editor comes from ManagedProvisioning.provisionAccount.
 */
package app.provisioning;

import android.accounts.Account;
import android.content.SharedPreferences;

import device.Logger;
import common.AccountAddListener;
import common.AddAccountError;

final class AccountProvisionCallback
  extends AccountAddListener
{
  final SharedPreferences.Editor editor;
  final String userId;
  
  AccountProvisionCallback(SharedPreferences.Editor paramEditor, String userId)
  {
    editor = paramEditor;
    this.userId = userId;
  }
  
  @Override
  public final void onError(AddAccountError paramAddAccountError)
  {
    Logger.error("Error during account provisioning");
    Logger.error(paramAddAccountError.toString());
    editor.putString("emm_afw_user_status", "error");
    editor.putString("emm_afw_user_error", paramAddAccountError.toString());
    editor.apply();
  }
  
  @Override
  public final void onAccountAdded(Account paramAccount, String deviceHint)
  {
    editor.putString("emm_afw_user_id", userId);
    editor.putString("emm_afw_user_status", "provisioned");
    editor.putString("emm_afw_device_hint", deviceHint);
    editor.apply();
    Logger.debug("Account provisioned for user " + userId);
  }
}
