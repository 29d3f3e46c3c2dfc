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
    new DpcSupportClient(paramContext, paramComponentName).ensureWorkingEnvironment(new LogErrorCallback());
  }
  
  /**
   * paramString1 is stored as the user id and paramString2 is passed on as the account name. Both
   * callbacks share one editor. Each call creates its own DpcSupportClient.
   */
  public static void provisionAccount(Context paramContext, ComponentName paramComponentName, String paramString1, String paramString2)
  {
    DpcSupportClient localDpcSupportClient = new DpcSupportClient(paramContext, paramComponentName);
    SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(paramContext).edit();
    AccountProvisionCallback localCallback = new AccountProvisionCallback(localEditor, paramString1);
    localDpcSupportClient.ensureWorkingEnvironment(new ProvisionAfterEnsureCallback(localDpcSupportClient, paramString2, localCallback, localEditor));
  }
  
  public static void removeAllAccounts(Context paramContext, ComponentName paramComponentName)
  {
    new DpcSupportClient(paramContext, paramComponentName).removeAllAndroidForWorkAccounts(new RemoveAccountsCallback(paramContext));
  }
}
