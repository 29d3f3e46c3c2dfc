/*
 * Runs the Play setup helpers under Robolectric: DpcSupportClient.ensureWorkingEnvironment,
 * PlayStoreInstaller, CheckinStatusChecker and ManagedProvisioning's account calls. PlayHosts sets
 * package versions and waits on background work. Each helper reports to an Outcome, an
 * InstallListener that records the last progress, any error and whether it finished, and tests
 * wait for done before asserting. WorkAuthenticator replaces AccountManager.addAccount so that
 * only TOKEN yields a work account, which lets tests cover a refused token and an accepted one.
 */
package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gsf.GservicesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import app.cosu.CatalogTest;
import app.provisioning.ManagedProvisioning;
import common.SetupError;
import in.pribelix.mdm.MDMDeviceAdminReceiver;
import install.InstallListener;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedGooglePlayTest.WorkAuthenticator.class)
public class ManagedGooglePlayTest {
    /**
     * The one auth token for which WorkAuthenticator creates a work account; any other token goes
     * to Robolectric's own addAccount.
     */
    private static final String TOKEN = "token-from-the-server";

    private Context context;
    private ComponentName admin;
    private DevicePolicyManager dpm;
    private AccountManager accounts;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        admin = MDMDeviceAdminReceiver.getComponentName(context);
        dpm = context.getSystemService(DevicePolicyManager.class);
        accounts = AccountManager.get(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Every test starts from the package state PlayHosts.currentDevice sets on this context; a
        // test that needs an outdated package installs it itself.
        PlayHosts.currentDevice(context);
    }

    /** Records what ensureWorkingEnvironment reports. */
    static final class Outcome extends InstallListener {
        /**
         * The last progress value reported; a successful setup ends at 1.0.
         */
        float progress;
        SetupError error;
        boolean done;

        @Override
        public void onProgress(float progress) {
            this.progress = progress;
        }

        @Override
        public void onError(SetupError error) {
            // An error also sets done, so waiting on done ends on failure as well as on success.
            this.error = error;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }
    }

    private Outcome ensureWorkingEnvironment() throws InterruptedException {
        Outcome outcome = new Outcome();
        new DpcSupportClient(context, admin).ensureWorkingEnvironment(outcome);
        // Blocks until the client reports success or an error.
        PlayHosts.waitUntil(() -> outcome.done);
        return outcome;
    }

    @Test
    public void preparesTheWorkingEnvironmentOfACurrentDevice() throws Exception {
        // A device owner with a com.google account and a syncable adapter for that type. After
        // setup the adapter's syncable state is 0, no com.google account remains, and Play
        // services' restrictions hold enableWorkAccountAdmin as true.
        shadowOf(dpm).setDeviceOwner(admin);
        Account enroller = new Account("enroller", "com.google");
        shadowOf(accounts).addAccount(enroller);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.example.sync", "com.google", true, true)});

        Outcome outcome = ensureWorkingEnvironment();

        assertNull(outcome.error);
        assertEquals(1.0f, outcome.progress, 0f);
        assertEquals(0, ContentResolver.getIsSyncable(enroller, "com.example.sync"));
        assertEquals(0, accounts.getAccountsByType("com.google").length);
        assertTrue(dpm.getApplicationRestrictions(admin, "com.google.android.gms")
                .getBoolean("enableWorkAccountAdmin"));
    }

    @Test
    public void outdatedPlayStoreOrPlayServicesAreReported() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        // As profile owner, a Play Store one version below PLAY_STORE_VERSION gives
        // PLAY_STORE_OUTDATED.
        PlayHosts.install(context, "com.android.vending", PlayHosts.PLAY_STORE_VERSION - 1);
        assertEquals(SetupError.PLAY_STORE_OUTDATED, ensureWorkingEnvironment().error);

        shadowOf(dpm).setProfileOwner(null);
        shadowOf(dpm).setActiveAdmin(admin);
        // The store is now at the required version, so the store check passes. Play services one
        // below GOOGLE_PLAY_SERVICES_VERSION_CODE then gives PLAY_SERVICES_OUTDATED, under an
        // active admin that is no owner.
        PlayHosts.install(context, "com.android.vending", PlayHosts.PLAY_STORE_VERSION);
        PlayHosts.install(context, "com.google.android.gms",
                GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE - 1);
        assertEquals(SetupError.PLAY_SERVICES_OUTDATED, ensureWorkingEnvironment().error);
    }

    /** The Play Store APK handed to the installer, whose session ends with this status (or not at all). */
    private Outcome installPlayStore(InputStream apk, Integer status) throws Exception {
        Outcome outcome = new Outcome();
        new PlayStoreInstaller(context, admin, new Handler(Looper.getMainLooper())).install(apk, outcome);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // With a status, the session's held statusReceiver is fired with an intent carrying
        // EXTRA_STATUS. With null no status is sent, and the outcome comes only from the
        // installer's own failure.
        if (status != null) {
            // The last entry of getAllSessions is taken as the session install just created.
            int session = installer.getAllSessions().get(installer.getAllSessions().size() - 1).getSessionId();
            ((CatalogTest.ShadowHeldSession) Shadow.extract(installer.openSession(session))).statusReceiver
                    .sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        }
        PlayHosts.waitUntil(() -> outcome.done);
        return outcome;
    }

    @Test
    @Config(shadows = {WorkAuthenticator.class, CatalogTest.ShadowHeldSession.class})
    public void playStoreInstallReportsTheSessionsOutcome() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // STATUS_SUCCESS ends with no error; STATUS_FAILURE ends with PLAY_STORE_INSTALL_FAILED.
        assertNull(installPlayStore(new ByteArrayInputStream(new byte[] {'P', 'K'}), PackageInstaller.STATUS_SUCCESS).error);
        assertEquals(SetupError.PLAY_STORE_INSTALL_FAILED,
                installPlayStore(new ByteArrayInputStream(new byte[] {'P', 'K'}), PackageInstaller.STATUS_FAILURE).error);

        // An APK that can't be read fails the install and leaves no session behind.
        int sessions = context.getPackageManager().getPackageInstaller().getAllSessions().size();
        // Every read throws, so copying the APK fails before any status could be sent. The session
        // count taken above must be the same afterwards.
        InputStream unreadable = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("unreadable"); }
        };
        assertEquals(SetupError.PLAY_STORE_INSTALL_FAILED, installPlayStore(unreadable, null).error);
        assertEquals(sessions, context.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void checkinDoneOrTimedOut() {
        ContentResolver resolver = context.getContentResolver();
        CheckinStatusChecker checker = new CheckinStatusChecker(context, new Handler(Looper.getMainLooper()));

        Outcome timedOut = new Outcome();
        // No gservices provider is registered yet. Idling the main looper for two minutes runs the
        // checker's delayed timeout, which reports CHECKIN_TIMEOUT.
        checker.ensureCheckin(timedOut);
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(SetupError.CHECKIN_TIMEOUT, timedOut.error);

        // Play services' provider answers; check-in gives the device its id and is broadcast.
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        // ANDROID_ID is cleared so the checker finds check-in not done and waits, as the
        // assertFalse below shows.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null);
        Outcome broadcast = new Outcome();
        checker.ensureCheckin(broadcast);
        assertFalse(broadcast.done);
        // An id is set, then the check-in broadcast is sent and the looper idled; the waiting call
        // then finishes with no error.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "3a1f0c2b4d5e6f70");
        context.sendBroadcast(new Intent("com.google.android.checkin.CHECKIN_COMPLETE"));
        ShadowLooper.idleMainLooper();
        assertTrue(broadcast.done);
        assertNull(broadcast.error);

        Outcome alreadyDone = new Outcome();
        // With the id already present, a new call is done at once, with no broadcast and no
        // idling.
        checker.ensureCheckin(alreadyDone);
        assertTrue(alreadyDone.done);
        assertNull(alreadyDone.error);
    }

    @Test
    public void addsTheWorkAccountFromTheTokenAndStoresTheOutcome() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);

        // A refused token stores status "error" and error EXCEPTION_ADDING_ACCOUNT; the wait keys
        // on the error entry.
        ManagedProvisioning.provisionAccount(context, admin, "user-1", "refused-token");
        PlayHosts.waitUntil(() -> prefs.contains("emm_afw_user_error"));
        assertEquals("error", prefs.getString("emm_afw_user_status", null));
        assertEquals("EXCEPTION_ADDING_ACCOUNT", prefs.getString("emm_afw_user_error", null));

        // TOKEN stores "provisioned" and the user id and adds exactly one com.google.work account.
        ManagedProvisioning.provisionAccount(context, admin, "user-1", TOKEN);
        PlayHosts.waitUntil(() -> prefs.contains("emm_afw_user_id"));
        assertEquals("provisioned", prefs.getString("emm_afw_user_status", null));
        assertEquals("user-1", prefs.getString("emm_afw_user_id", null));
        assertEquals(1, accounts.getAccountsByType("com.google.work").length);
    }

    @Test
    public void removesAllWorkAccountsAndForgetsTheStoredOutcome() throws Exception {
        shadowOf(accounts).addAccount(new Account("user@example.com", "com.google.work"));
        // apply() writes asynchronously, but the new values are visible in memory straight away
        // for removeAllAccounts to clear.
        prefs.edit().putString("emm_afw_user_id", "user-1").putString("emm_afw_user_status", "provisioned").apply();

        ManagedProvisioning.removeAllAccounts(context, admin);
        // Afterwards no com.google.work account is left, and both stored keys are gone.
        PlayHosts.waitUntil(() -> !prefs.contains("emm_afw_user_id"));
        assertArrayEquals(new Account[0], accounts.getAccountsByType("com.google.work"));
        assertFalse(prefs.contains("emm_afw_user_status"));
    }

    /**
     * Play services' work account authenticator: it turns the token that the server gave into an
     * account, and asks for the user for any other token.
     */
    @Implements(AccountManager.class)
    public static class WorkAuthenticator extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String type, String authTokenType,
                String[] features, Bundle options, Activity activity,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            // Only an options bundle whose KEY_AUTHTOKEN equals TOKEN takes the branch below; any
            // other token falls through to Robolectric's own addAccount.
            if (!TOKEN.equals(options.getString(AccountManager.KEY_AUTHTOKEN))) {
                return super.addAccount(type, authTokenType, features, options, activity, callback, handler);
            }
            Account account = new Account("user@example.com", type);
            // The shadow's own addAccount(Account) registers the account so getAccountsByType
            // finds it. The callback and handler are not used in this branch, so callers read the
            // result from the returned future.
            addAccount(account);
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // A future that is already finished: it cannot be cancelled, and both getResult forms
            // return the account name and type at once, ignoring any timeout.
            return new AccountManagerFuture<Bundle>() {
                @Override public boolean cancel(boolean interrupt) { return false; }
                @Override public boolean isCancelled() { return false; }
                @Override public boolean isDone() { return true; }
                @Override public Bundle getResult() { return result; }
                @Override public Bundle getResult(long timeout, TimeUnit unit) { return result; }
            };
        }
    }
}
