/*
 * Compares the installed versionCode of Play Services and of the Play Store with required
 * minimums, logs both numbers, and returns whether the installed one is at least the required one.
 * Both methods throw NameNotFoundException when the package is absent, and callers map that to
 * their own error codes.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

final class PlayServicesVersionChecker {
    private PackageManager packageManager;

    PlayServicesVersionChecker(Context context) {
        this.packageManager = context.getPackageManager();
    }

    final boolean isPlayServicesUpToDate() throws PackageManager.NameNotFoundException {
        String name = "com.google.android.gms";
        PackageInfo packageInfo = this.packageManager.getPackageInfo(name, 0);
        int installedVersion = packageInfo.versionCode;
        // The requirement is the larger of a fixed floor and the client library's version
        // constant, so a newer library raises it.
        int targetVersion = Math.max(11200000, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        String msg = String.format("Play Services required version %d, actual version %d.", targetVersion, installedVersion);
        // An equal version counts as up to date.
        if (installedVersion >= targetVersion) {
            Log.d("dpcsupport", String.valueOf(msg).concat(" Does not need update."));

            return true;
        }
        Log.d("dpcsupport", String.valueOf(msg).concat(" Needs update."));
        return false;

    }

    final boolean isPlayStoreUpToDate() throws PackageManager.NameNotFoundException {
        // The Play Store has only a fixed minimum, with no library constant involved.
        int targetVersion = 80711100;
        String name = "com.android.vending";
        PackageInfo packageInfo = this.packageManager.getPackageInfo(name, 0);
        int installedVersion = packageInfo.versionCode;
        String msg = String.format("Play Store required version %d, actual version %d.", targetVersion, installedVersion);

        if (installedVersion >= targetVersion) {
            Log.d("dpcsupport", String.valueOf(msg).concat(" Does not need update."));
            return true;
        }
        Log.d("dpcsupport", String.valueOf(msg).concat(" Needs update."));
        return false;
    }
}
