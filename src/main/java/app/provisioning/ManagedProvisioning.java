/*
 * Entry points that drive DpcSupportClient to check the work environment, provision an account and
 * remove all work accounts. Results arrive only through callbacks, which log and keep provisioning
 * state in default shared preferences.
 */
package app.provisioning;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.apps.work.dpcsupport.DpcSupportClient;

public final class ManagedProvisioning
{
  public static void ensureWorkingEnvironment(Context paramContext, ComponentName paramComponentName)
  {
    // The outcome is only logged; no preference is written.
    new DpcSupportClient(paramContext, paramComponentName).ensureWorkingEnvironment(new LogErrorCallback());
  }
  
  /**
   * userId is stored under emm_afw_user_id and accountName is passed on to the account step. Both
   * callbacks share one editor. Each call creates its own DpcSupportClient.
   */
  public static void provisionAccount(Context paramContext, ComponentName paramComponentName, String userId, String accountName)
  {
    DpcSupportClient localDpcSupportClient = new DpcSupportClient(paramContext, paramComponentName);
    SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(paramContext).edit();
    AccountProvisionCallback localCallback = new AccountProvisionCallback(localEditor, userId);
    // The account is added only after a successful environment check. A failed check and a failed
    // account add both end with status "error" under the same keys.
    localDpcSupportClient.ensureWorkingEnvironment(new ProvisionAfterEnsureCallback(localDpcSupportClient, accountName, localCallback, localEditor));
  }
  
  public static void removeAllAccounts(Context paramContext, ComponentName paramComponentName)
  {
    // On success the callback clears every stored provisioning key.
    new DpcSupportClient(paramContext, paramComponentName).removeAllAndroidForWorkAccounts(new RemoveAccountsCallback(paramContext));
  }
}
