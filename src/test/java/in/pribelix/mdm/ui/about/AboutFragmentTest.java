/*
 * Checks the about screen as reached from the launcher. The launcher's next started intent opens
 * SignInActivity, and its about menu item shows the version name and the last-update time. The app
 * stored that time at start in the "application" preferences, and the screen formats it as a short
 * date and time. The privacy policy button is then clicked twice. With no activity for https VIEW
 * intents nothing may start. After a browser activity with such a filter is registered, the click
 * must start a VIEW intent for the policy URL from resources.
 */
package in.pribelix.mdm.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.launcher.LauncherActivity;
import in.pribelix.mdm.ui.signin.SignInActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void aboutShowsVersionAndLastUpdateAndOpensThePrivacyPolicyWhenABrowserExists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A test WorkManager is set up before any activity is built.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // The app stored the package's last update time when it started.
        long lastUpdated = app.getSharedPreferences("application", Context.MODE_PRIVATE).getLong("last_updated", -1);
        // The stored value must equal the package's own lastUpdateTime. If the app never stored
        // it, the -1 default would fail this check.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime, lastUpdated);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        shadowOf(signIn).clickMenuItem(R.id.action_about);
        // Idling lets the about screen opened from the menu attach before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3.1.2", ((TextView) signIn.findViewById(R.id.textView_about_version)).getText().toString());
        // The expected text is built with the same SHORT/SHORT formatter from the stored time, so
        // the check holds for any locale and time zone.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastUpdated)),
                ((TextView) signIn.findViewById(R.id.textView_about_lastUpdated)).getText().toString());

        signIn.findViewById(R.id.button_about_privacyPolicy).performClick();
        // Without an activity that resolves the intent, the click must start nothing rather than
        // fail.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Activities reached by implicit startActivity must declare CATEGORY_DEFAULT, so without
        // it the browser would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        signIn.findViewById(R.id.button_about_privacyPolicy).performClick();
        Intent opened = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened URI must equal the resource string parsed as a Uri, so changing that string
        // changes what is opened.
        assertEquals(Uri.parse(signIn.getString(R.string.about_privacyPolicyUrl)), opened.getData());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
