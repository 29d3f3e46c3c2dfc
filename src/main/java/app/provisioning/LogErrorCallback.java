/*
 * Install listener that only logs setup errors with their text and ignores success, so no state
 * records the outcome.
 */
package app.provisioning;

import device.Logger;
import common.SetupError;
import install.InstallListener;

final class LogErrorCallback
  extends InstallListener
{
  LogErrorCallback() {}
  
  @Override
  public final void onError(SetupError paramSetupError)
  {
    Logger.error("Error when ensuring working environment: " + paramSetupError.toString());
  }
  
  @Override
  public final void onSuccess() {}
}
