package app.provisioning;

import android.content.SharedPreferences;

import com.google.android.apps.work.dpcsupport.DpcSupportClient;

import device.Logger;
import common.AccountAddListener;
import common.SetupError;
import install.InstallListener;

/**
 * Runs the account step by calling manager.addAndroidForWorkAccount only after onSuccess. On failure that step never
 * runs, and the error is stored under the same keys AccountProvisionCallback uses.
 */
final class ProvisionAfterEnsureCallback
  extends InstallListener
{
  final String accountName;
  final SharedPreferences.Editor editor;
  final DpcSupportClient manager;
  final AccountAddListener provisioningCallback;
  
  ProvisionAfterEnsureCallback(DpcSupportClient paramManager, String accountName, AccountAddListener paramAccountAddListener, SharedPreferences.Editor paramEditor)
  {
    manager = paramManager;
    this.accountName = accountName;
    provisioningCallback = paramAccountAddListener;
    editor = paramEditor;
  }
  
  @Override
  public final void onError(SetupError paramSetupError)
  {
    Logger.error("Error when ensuring working environment");
    Logger.error(paramSetupError.toString());
    editor.putString("emm_afw_user_status", "error");
    editor.putString("emm_afw_user_error", paramSetupError.toString());
    editor.apply();
  }
  
  @Override
  public final void onSuccess()
  {
    manager.addAndroidForWorkAccount(accountName, provisioningCallback);
  }
}
