/*
 * Makes Robolectric's device look set up and current for code that checks on Google Play.
 * currentDevice marks the device provisioned in Settings.Global, installs the com.android.vending
 * and com.google.android.gms packages into the shadow package manager, and registers a
 * com.google.work authenticator with the shadow account manager. It must run before the code under
 * test reads those managers. waitUntil then pumps the main looper until results posted there
 * arrive.
 */
package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.function.BooleanSupplier;

/**
 * The Play Store and Play services apps of a set-up, current device, as Robolectric's package and
 * account managers hold them.
 */
public final class PlayHosts {
    /**
     * Version code that currentDevice gives the com.android.vending package.
     */
    static final int PLAY_STORE_VERSION = 80711100;

    public static void currentDevice(Context context) {
        Settings.Global.putInt(context.getContentResolver(), "device_provisioned", 1);
        install(context, "com.android.vending", PLAY_STORE_VERSION);
        // Play services gets the client library's own GOOGLE_PLAY_SERVICES_VERSION_CODE, so the
        // installed version equals the version that library reports.
        install(context, "com.google.android.gms", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google.work");
    }

    static void install(Context context, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The ApplicationInfo is filled and marked enabled, so lookups that read it see an enabled
        // app.
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper, where the results arrive, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that never holds fails the
            // test after about 10 s, and one that already holds returns at once without idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
