/*
 * Tests single policy rules and PolicyController.applyPolicy against Robolectric's
 * DevicePolicyManager and PackageManager shadows, with the admin component set as an active admin
 * before every test. Each rule is built from the context, the admin and the manager. It takes a
 * JSON policy through apply and reports its current setting into a Bundle through writeTo, and the
 * tests check that an absent key resets that setting. Other tests switch the admin's owner kind to
 * see which rules applyPolicy runs, and clear the preferences cache to check what persists across
 * a restart. RequiredComplexity, registered through @Config, stores the required password
 * complexity so that tests can read back what the rules set.
 */
package app.policy.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import app.policy.PolicyController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PolicyRulesTest.RequiredComplexity.class)
public class PolicyRulesTest {

    private Context context;
    private ComponentName admin;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The component is named by its class-name string in this context's package. Each test
        // starts with it as an active admin only; tests that need a profile or device owner set
        // that themselves.
        admin = new ComponentName(context, "in.pribelix.mdm.MDMDeviceAdminReceiver");
        dpm = context.getSystemService(DevicePolicyManager.class);
        org.robolectric.Shadows.shadowOf(dpm).setActiveAdmin(admin);
    }

    @Test
    public void maximumTimeToLockIsSetAndReportedAndAbsentKeyClearsIt() throws Exception {
        MaximumTimeToLockPolicy policy = new MaximumTimeToLockPolicy(context, admin, dpm);
        // 60000 goes in as an int and is reported back as a long. An empty policy afterwards makes
        // the report read 0.
        policy.apply(new JSONObject().put("MaximumTimeToLock", 60000));
        Bundle out = new Bundle();
        policy.writeTo(out);
        assertEquals(60000L, out.getLong("MaximumTimeToLock"));

        // The same Bundle is reused, so this second writeTo has to overwrite the earlier 60000 for
        // the assertion to see 0.
        policy.apply(new JSONObject());
        policy.writeTo(out);
        assertEquals(0L, out.getLong("MaximumTimeToLock"));
    }

    @Test
    public void passwordQualityTextRoundTripsAndDefaultsToUnspecified() throws Exception {
        PasswordQualityPolicy policy = new PasswordQualityPolicy(context, admin, dpm);
        Bundle out = new Bundle();
        // The quality name goes in as text and is reported as the same text. With the key absent,
        // the report reads "UNSPECIFIED".
        policy.apply(new JSONObject().put("PasswordQuality", "ALPHANUMERIC"));
        policy.writeTo(out);
        assertEquals("ALPHANUMERIC", out.getString("PasswordQuality"));

        policy.apply(new JSONObject());
        policy.writeTo(out);
        assertEquals("UNSPECIFIED", out.getString("PasswordQuality"));
    }

    /** Each rule runs, as applyPolicy calls it, only for the owner kinds it is meant for. */
    @Test
    public void applyPolicyRunsEachRuleForItsOwnerKind() throws Exception {
        // One policy holds a device password rule (6), a work-profile password rule (8) and an
        // owner-only rule. It is applied under three owner kinds, and the results are read from
        // the default preferences and from the "mdm.policies" file.
        JSONObject policy = new JSONObject().put("PasswordMinimumLength", 6)
                .put("WorkProfilePasswordMinimumLength", 8).put("DisableNonEMMGooglePlayAccounts", true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences rules = context.getSharedPreferences("mdm.policies", Context.MODE_PRIVATE);

        // A plain admin: the device's password rules only.
        new PolicyController(context).applyPolicy(policy);
        // As a plain admin only passwordMinLength is written; neither the work key nor the
        // owner-only key appears.
        assertEquals(6, prefs.getInt("passwordMinLength", 0));
        assertFalse(prefs.contains("workPasswordMinLength"));
        assertFalse(rules.contains("DisableNonEMMGooglePlayAccounts"));

        // A profile owner: the work profile's rules and the owners' rules as well.
        shadowOf(dpm).setProfileOwner(admin);
        new PolicyController(context).applyPolicy(policy);
        assertEquals(8, prefs.getInt("workPasswordMinLength", 0));
        assertTrue(rules.getBoolean("DisableNonEMMGooglePlayAccounts", false));

        // A device owner has no work profile.
        prefs.edit().clear().commit();
        // The preferences were cleared first, so a workPasswordMinLength left from the
        // profile-owner run cannot satisfy the assertFalse below. The profile owner is unset
        // before the device owner is set.
        shadowOf(dpm).setProfileOwner(null);
        shadowOf(dpm).setDeviceOwner(admin);
        new PolicyController(context).applyPolicy(policy);
        assertEquals(6, prefs.getInt("passwordMinLength", 0));
        assertFalse(prefs.contains("workPasswordMinLength"));
    }

    /** Each policy replaces the hidden apps and preferred activities of the one before, and a restart keeps that. */
    @Test
    public void appListsAndPreferredActivitiesAreReplacedAndSurviveARestart() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        // Two packages are installed so that successive policies can hide one and then the other.
        for (String packageName : new String[] {"com.example.a", "com.example.b"}) {
            PackageInfo app = new PackageInfo();
            app.packageName = packageName;
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = packageName;
            shadowOf(context.getPackageManager()).installPackage(app);
        }
        // The first policy hides a and sets a persistent preferred VIEW text/plain activity in a.
        // The second names only b and has no preferred activity, so a must be unhidden and its
        // preferred activities dropped: each policy replaces the last rather than merging with it.
        new PolicyController(context).applyPolicy(new JSONObject("{\"HiddenApplications\":[\"com.example.a\"],"
                + "\"PersistentPreferredActivity\":[{\"action\":\"android.intent.action.VIEW\",\"mimetype\":\"text/plain\","
                + "\"application\":\"com.example.a\",\"activity\":\"com.example.a.Viewer\"}]}"));
        new PolicyController(context).applyPolicy(new JSONObject("{\"HiddenApplications\":[\"com.example.b\"]}"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.a"));
        assertEquals(0, shadowOf(context.getPackageManager())
                .getPersistentPreferredActivities(new ArrayList<>(), new ArrayList<>(), "com.example.a"));

        // A restart: the preferences are read again from their files.
        QueuedWork.waitToFinish();
        // waitToFinish first flushes pending apply() writes to their files. Clearing ContextImpl's
        // static sSharedPrefsCache then forces the next getSharedPreferences to read those files
        // again, so the controller below sees only what was written to disk.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        new PolicyController(context).applyPolicy(new JSONObject());
        // An empty policy after the restart still unhides b, which needs the hidden list to have
        // been read back from the files.
        assertFalse(dpm.isApplicationHidden(admin, "com.example.b"));
    }

    /**
     * An explicit complexity wins; without one a minimum length or quality asks for LOW, which
     * is reported as unspecified (the server did not send it); an unknown name asks for none.
     */
    @Test
    public void requiredComplexityIsExplicitOrLowFromLengthOrQuality() throws Exception {
        // In each step both rules get the same JSON, and the length rule is applied before the
        // complexity rule.
        PasswordMinimumLengthPolicy length = new PasswordMinimumLengthPolicy(context, admin, dpm);
        RequiredPasswordComplexityPolicy complexity = new RequiredPasswordComplexityPolicy(context, admin, dpm);
        Bundle out = new Bundle();
        // An explicit MEDIUM together with length 6: the explicit value wins, the manager holds
        // MEDIUM, and the report echoes "MEDIUM".
        JSONObject medium = new JSONObject().put("RequiredPasswordComplexity", "MEDIUM").put("PasswordMinimumLength", 6);
        length.apply(medium);
        complexity.apply(medium);
        complexity.writeTo(out);
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM, dpm.getRequiredPasswordComplexity());
        assertEquals("MEDIUM", out.getString("RequiredPasswordComplexity"));

        // Length only: the manager is set to LOW, but the report reads "UNSPECIFIED" because the
        // policy named no complexity.
        JSONObject lengthOnly = new JSONObject().put("PasswordMinimumLength", 6);
        length.apply(lengthOnly);
        complexity.apply(lengthOnly);
        complexity.writeTo(out);
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW, dpm.getRequiredPasswordComplexity());
        assertEquals("UNSPECIFIED", out.getString("RequiredPasswordComplexity"));

        // An unknown name and no length: the manager gets NONE and the report reads "UNSPECIFIED".
        JSONObject unknown = new JSONObject().put("RequiredPasswordComplexity", "EXTREME");
        length.apply(unknown);
        complexity.apply(unknown);
        complexity.writeTo(out);
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE, dpm.getRequiredPasswordComplexity());
        assertEquals("UNSPECIFIED", out.getString("RequiredPasswordComplexity"));

        // The work-profile pair follows the same rule and writes into the single value the shadow
        // keeps. NUMERIC quality alone gives LOW, reported as "UNSPECIFIED", and an explicit HIGH
        // is echoed as "HIGH".
        WorkProfilePasswordQualityRestriction workQuality = new WorkProfilePasswordQualityRestriction(context, admin, dpm);
        WorkProfileRequiredComplexityRestriction workComplexity = new WorkProfileRequiredComplexityRestriction(context, admin, dpm);
        JSONObject workQualityOnly = new JSONObject().put("WorkProfilePasswordQuality", "NUMERIC");
        workQuality.apply(workQualityOnly);
        workComplexity.apply(workQualityOnly);
        workComplexity.writeTo(out);
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW, dpm.getRequiredPasswordComplexity());
        assertEquals("UNSPECIFIED", out.getString("WorkProfileRequiredPasswordComplexity"));
        JSONObject high = new JSONObject().put("WorkProfileRequiredPasswordComplexity", "HIGH");
        workQuality.apply(high);
        workComplexity.apply(high);
        workComplexity.writeTo(out);
        assertEquals("HIGH", out.getString("WorkProfileRequiredPasswordComplexity"));
    }

    @Test
    public void applicationRestrictionsReplaceTheEarlierPackagesAndSkipMalformedEntries() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        ApplicationRestrictionsPolicy policy = new ApplicationRestrictionsPolicy(context, admin, dpm);
        // One package with five entries: a string, an integer, a nested bundle holding a boolean,
        // a bare string and an object without a key. The last two are skipped, which leaves the 3
        // entries asserted below.
        policy.apply(new JSONObject("{\"ApplicationRestrictions\":{\"com.example.crm\":{\"managedProperty\":["
                + "{\"key\":\"server\",\"valueString\":\"https://crm.example.com\"},{\"key\":\"port\",\"valueInteger\":443},"
                + "{\"key\":\"nested\",\"valueBundle\":{\"managedProperty\":[{\"key\":\"debug\",\"valueBool\":true}]}},"
                + "\"junk\",{\"valueString\":\"no key\"}]}}}"));
        Bundle crm = dpm.getApplicationRestrictions(admin, "com.example.crm");
        assertEquals(3, crm.size());
        assertEquals(443, crm.getInt("port"));
        assertTrue(crm.getBundle("nested").getBoolean("debug"));
        Bundle out = new Bundle();
        policy.writeTo(out);
        // bundleToJson turns the reported bundle back into a managedProperty array, and the array
        // keeps the 3 entries.
        JSONObject reported = ApplicationRestrictionsPolicy.bundleToJson(out.getBundle("ApplicationRestrictions").getBundle("com.example.crm"));
        assertEquals(3, reported.getJSONArray("managedProperty").length());
        // The copy has 4 keys, one of them null-valued, yet the JSON still has 3 entries, so
        // bundleToJson leaves out null values.
        Bundle withNull = new Bundle(crm);
        withNull.putString("unset", null);
        assertEquals(3, ApplicationRestrictionsPolicy.bundleToJson(withNull).getJSONArray("managedProperty").length());

        // An empty policy clears the package's restrictions in the manager. The reported
        // ApplicationRestrictions bundle is present but empty.
        policy.apply(new JSONObject());
        assertTrue(dpm.getApplicationRestrictions(admin, "com.example.crm").isEmpty());
        policy.writeTo(out);
        assertTrue(out.getBundle("ApplicationRestrictions").isEmpty());
    }

    @Test
    public void lockTaskApplicationStartsOnlyALaunchableApp() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        PackageInfo kiosk = new PackageInfo();
        kiosk.packageName = "com.example.kiosk";
        kiosk.applicationInfo = new ApplicationInfo();
        kiosk.applicationInfo.packageName = kiosk.packageName;
        shadowOf(context.getPackageManager()).installPackage(kiosk);
        ComponentName main = new ComponentName(kiosk.packageName, "com.example.kiosk.Main");
        // The kiosk package gets an activity with a MAIN/LAUNCHER filter, so the package manager
        // can resolve a launch intent for it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        LockTaskApplicationPolicy policy = new LockTaskApplicationPolicy(context, admin, dpm);
        Bundle out = new Bundle();

        // For a launchable package the policy reports the name and starts its launcher activity,
        // and the started intent's component is main.
        policy.apply(new JSONObject().put("LockTaskApplication", "com.example.kiosk"));
        policy.writeTo(out);
        assertEquals("com.example.kiosk", out.getString("LockTaskApplication"));
        assertEquals(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        // A package that is not installed is reported as null and nothing is started.
        // getNextStartedActivity removes what it returns, so the kiosk start was already taken off
        // the queue above.
        policy.apply(new JSONObject().put("LockTaskApplication", "com.example.absent"));
        policy.writeTo(out);
        assertNull(out.getString("LockTaskApplication"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The required password complexity, which Robolectric's shadow does not keep. */
    @Implements(DevicePolicyManager.class)
    public static class RequiredComplexity extends ShadowDevicePolicyManager {
        /**
         * The last complexity set on this shadow. It starts at 0, the value of
         * PASSWORD_COMPLEXITY_NONE, until a rule sets it.
         */
        private int required;

        @Implementation
        protected void setRequiredPasswordComplexity(int complexity) {
            required = complexity;
        }

        @Implementation
        protected int getRequiredPasswordComplexity() {
            return required;
        }
    }
}
