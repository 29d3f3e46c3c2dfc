package app.provisioning;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.apps.work.dpcsupport.t_2;

public final class ManagedProvisioning
{
  public static void ensureWorkingEnvironment(Context paramContext, ComponentName paramComponentName)
  {
    new t_2(paramContext, paramComponentName).d(new LogErrorCallback());
  }
  
  /**
   * paramString1 is stored as the user id and paramString2 is passed on as the account name. Both
   * callbacks share one editor. Each call creates its own t_2 client.
   */
  public static void provisionAccount(Context paramContext, ComponentName paramComponentName, String paramString1, String paramString2)
  {
    t_2 localDpcSupportClient = new t_2(paramContext, paramComponentName);
    SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(paramContext).edit();
    AccountProvisionCallback localCallback = new AccountProvisionCallback(localEditor, paramString1);
    localDpcSupportClient.d(new ProvisionAfterEnsureCallback(localDpcSupportClient, paramString2, localCallback, localEditor));
  }
  
  public static void removeAllAccounts(Context paramContext, ComponentName paramComponentName)
  {
    new t_2(paramContext, paramComponentName).e(new RemoveAccountsCallback(paramContext));
  }
}
