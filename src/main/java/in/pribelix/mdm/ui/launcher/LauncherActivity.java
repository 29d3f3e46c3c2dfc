/*
 * Reads the stored MDM status once, maps it to one of four screens, hands the launch intent's data
 * on to that screen and then finishes, so this activity never stays in the back stack.
 */
package in.pribelix.mdm.ui.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.mdm.MdmPreferences;

import in.pribelix.mdm.ui.main.MainActivity;
import in.pribelix.mdm.ui.misc.NotSupportedActivity;
import in.pribelix.mdm.ui.misc.UninstallActivity;
import in.pribelix.mdm.ui.signin.SignInActivity;

/**
 * The app's entry: opens the screen that the stored MDM status asks for.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Class<?> screen;
        // Only statuses 2, 3 and 5 have their own screens; any other value, for example 7, falls
        // to the default and opens sign-in.
        switch (new MdmPreferences(this).getMdmStatus()) {
            case 2: // BM_REGISTERED
                screen = MainActivity.class;
                break;
            case 3: // REQUIRES_UNINSTALL
                screen = UninstallActivity.class;
                break;
            case 5: // BM_NOT_SUPPORTED
                screen = NotSupportedActivity.class;
                break;
            default: // BM_NOT_REGISTERED, BM_WORK_PROFILE
                screen = SignInActivity.class;
                break;
        }
        Intent intent = new Intent(this, screen);
        // Copying the data URI lets a link that launched the app reach whichever screen is chosen.
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
}
