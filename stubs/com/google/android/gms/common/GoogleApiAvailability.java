// Stand-in for Google Play services' GoogleApiAvailability (play-services-base, not available here).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Answers from the Play services package that PackageManager reports: missing, turned off, older than
 * the client library (GOOGLE_PLAY_SERVICES_VERSION_CODE), or SUCCESS.
 */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return ConnectionResult.SERVICE_DISABLED;
        }
        if (info.versionCode < GOOGLE_PLAY_SERVICES_VERSION_CODE) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
        return ConnectionResult.SUCCESS;
    }

    /**
     * A dialog that tells the user what is wrong with Play services. When the error can be fixed
     * (install, update or turn on Play services), its button opens the place to do so, started for
     * a result with the given request code.
     */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        int title;
        int message;
        int button;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                title = R.string.dpc_play_services_install_title;
                message = R.string.dpc_play_services_install_text;
                button = R.string.dpc_play_services_install_button;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                title = R.string.dpc_play_services_update_title;
                message = R.string.dpc_play_services_update_text;
                button = R.string.dpc_play_services_update_button;
                break;
            case ConnectionResult.SERVICE_DISABLED:
                title = R.string.dpc_play_services_enable_title;
                message = R.string.dpc_play_services_enable_text;
                button = R.string.dpc_play_services_enable_button;
                break;
            default:
                title = R.string.dpc_play_services_title;
                message = R.string.common_google_play_services_unknown_issue;
                button = 0;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(activity.getString(message, appName));
        final Intent resolution = getErrorResolutionIntent(activity, errorCode, TRACKING_SOURCE_DIALOG);
        if (button != 0 && resolution != null) {
            builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivityForResult(resolution, requestCode);
                }
            });
        }
        return builder.create();
    }
}
