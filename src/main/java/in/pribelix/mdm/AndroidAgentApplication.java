package in.pribelix.mdm;

import android.app.Application;
import android.content.Context;

/**
 * The agent's Application. Screens open their preference files in this mode.
 */
public class AndroidAgentApplication extends Application {

    public static int preferencesMode = Context.MODE_PRIVATE;
}
