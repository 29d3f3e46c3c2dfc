package in.pribelix.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import app.mdm.MdmPreferences;
import standin.StandInServer;

import in.pribelix.mdm.ui.launcher.LauncherActivity;

/**
 * Starts the app under Robolectric, its Android host here, as the home screen would: starts the
 * stand-in MDM server, launches LauncherActivity (or, with -Dstart.url, opens that link as the
 * system would), opens the screen it starts, prints the texts shown and saves a picture of the
 * screen as target/screen.png. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Options: -Dstandin.port (8443), -Dstandin.key, -Dstandin.code (the sign-in key and code the server
 * accepts), -Dstart.owner=device|profile (the app as device or profile owner), -Dstart.url=mdm://...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 8443),
                System.getProperty("standin.key", "demo-key"), System.getProperty("standin.code", "demo-code"));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        System.out.println("Stand-in MDM server: https://" + server.host());

        String owner = System.getProperty("start.owner", "");
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(app);
        if (owner.equals("device")) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        } else if (owner.equals("profile")) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        }

        String url = System.getProperty("start.url");
        if (url != null) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            link.setComponent(link.resolveActivity(app.getPackageManager()));
            Activity activity = show(link);
            // Wait for the step that the link leads to: a check-in shows the progress bar until its
            // result, and a successful one moves on after some seconds.
            View progress = activity.findViewById(R.id.progressBar_signin);
            MainLooper.idleUntil(() -> MdmPreferences.isRegistered(app) || activity.isFinishing()
                    || progress.getVisibility() != View.VISIBLE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            print(activity);
            if (!MdmPreferences.isRegistered(app)) {
                return;
            }
            Enrolment.runSyncs(app); // the device is online: the syncs that the enrolment scheduled run
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        print(show(shadowOf(launcher).getNextStartedActivity()));
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        save(root, new File("target/screen.png"));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getError() != null ? "  [" + text.getError() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
