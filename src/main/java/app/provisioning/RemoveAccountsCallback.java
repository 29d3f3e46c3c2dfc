/*
 * Handles the result of removing all work accounts. Errors are only logged, leaving stored state
 * unchanged.
 */
package app.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import common.RemoveAccountError;
import device.Logger;
import removal.RemoveAccountListener;

final class RemoveAccountsCallback
  extends RemoveAccountListener
{
  final Context context;
  
  RemoveAccountsCallback(Context paramContext)
  {
    context = paramContext;
  }
  
  @Override
  public final void onError(RemoveAccountError paramRemoveAccountsError)
  {
    Logger.error("Error when removing all accounts");
    Logger.error(paramRemoveAccountsError.toString());
  }
  
  @Override
  public final void onSuccess()
  {
    // Deletes the four keys that the provisioning callbacks write, so a later provisioning starts
    // from an empty record.
    SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    localEditor.remove("emm_afw_user_id");
    localEditor.remove("emm_afw_user_status");
    localEditor.remove("emm_afw_device_hint");
    localEditor.remove("emm_afw_user_error");
    localEditor.apply();
    Logger.debug("All accounts were removed");
  }
}
