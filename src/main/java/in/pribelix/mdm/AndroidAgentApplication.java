package in.pribelix.mdm;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import device.Logger;

/**
 * The agent's Application. Screens open their preference files in this mode. At its start it
 * records when the package was last updated ("last_updated" in the "application" preferences),
 * which the About screen shows.
 */
public class AndroidAgentApplication extends Application {

    public static int preferencesMode = Context.MODE_PRIVATE;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            long lastUpdated = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            getSharedPreferences("application", preferencesMode).edit().putLong("last_updated", lastUpdated).apply();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Couldn't retrieve package information");
        }
    }
}
