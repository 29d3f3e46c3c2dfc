/*
 * Installs a package from a stream through a PackageInstaller session: the bytes are copied into
 * the session, which is then committed with a broadcast PendingIntent that reports the outcome.
 * Once the session is open, the input stream and the session are closed on every path, and a write
 * or commit that throws IOException abandons the session first. The broadcast's action is the one
 * PackageInstallReceiver checks.
 */
package app.cosu;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class PackageInstallerHelper
{
  public static void installPackage(Context context, InputStream inputStream, String packageName) throws IOException
  {
    PackageManager packageManager = context.getPackageManager();
    PackageInstaller packageInstaller = packageManager.getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(packageName);
    int sessionId = packageInstaller.createSession(params);
    PackageInstaller.Session session = packageInstaller.openSession(sessionId);
    try
    {
      // Writes the whole stream as one entry named COSU starting at offset 0; a length of -1 means
      // the size is not known in advance.
      OutputStream outputStream = session.openWrite("COSU", 0L, -1L);
      try
      {
        byte[] buffer = new byte[65536];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1)
          outputStream.write(buffer, 0, bytesRead);

        // fsync makes the written bytes durable before the stream is closed and the session
        // committed.
        session.fsync(outputStream);
      }
      finally
      {
        outputStream.close();
      }
      int flag = 0;

      // The installer fills in the status extras, so the PendingIntent must be mutable
      // (FLAG_MUTABLE), and being mutable it must name its package.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        flag |= PendingIntent.FLAG_MUTABLE;

      // The session id doubles as the request code, so concurrent installs get distinct
      // PendingIntents instead of sharing one.
      IntentSender intentSender = PendingIntent.getBroadcast(context, sessionId, new Intent("com.afwsamples.testdpc.INSTALL_COMPLETE").setPackage(context.getPackageName()), flag).getIntentSender();
      session.commit(intentSender);
    }
    catch (IOException exception)
    {
      // A session that was not committed is abandoned, so it does not stay behind.
      session.abandon();
      throw exception;
    }
    finally
    {
      inputStream.close();
      session.close();
    }
  }
}
