/*
 * Handles messages that ask to set another app's application restrictions on behalf of the admin
 * component saved by ApplicationRestrictionsProxyEnabler. The admin is read from shared
 * preferences on every message, and without it the message is dropped. The sending uid must belong
 * to the Play Store package, and the installed Play Store must carry one of the
 * PlayStoreSignatures keys. Only then are packageName and applicationRestrictions read from the
 * message data and passed to DevicePolicyManager.setApplicationRestrictions.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

@TargetApi(21)
final class ApplicationRestrictionsHandler extends Handler {
    private final Context context;

    public static final int DEFAULT_FLAGS;

    static {
        // The enabler opens the same preferences with this mode.
        DEFAULT_FLAGS = Context.MODE_PRIVATE;
    }

    ApplicationRestrictionsHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void handleMessage(Message message) {
        SharedPreferences prefs = this.context.getSharedPreferences("com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", DEFAULT_FLAGS);
        String adminComponentStr = prefs.getString("managed_configurations_admin_component", null);

        // unflattenFromString returns null for a malformed string, so a bad stored value disables
        // the proxy the same way a missing one does.
        final ComponentName adminComponent = adminComponentStr != null ? ComponentName.unflattenFromString(adminComponentStr) : null;

        if (adminComponent == null) {
            Log.w("dpcsupport", "Application restrictions proxy is disabled.");
            return;
        }

        // Several packages can share one uid, so every package name for the sender is checked, not
        // just the first.
        int callerUid = message.sendingUid;
        PackageManager packageManager = this.context.getPackageManager();
        String[] callerPackages = packageManager.getPackagesForUid(callerUid);


        boolean callerIsPlayStore = false;

        // getPackagesForUid returns null for an unknown uid, and the caller is then treated as not
        // the Play Store.
        if (callerPackages != null) {
            for (String pkg : callerPackages) {
                if (pkg.equals("com.android.vending")) {
                    callerIsPlayStore = true;
                }
            }
        }

        // Only a caller that is the Play Store signed with a known key may set restrictions
        boolean signatureMatches = false;
        if (callerIsPlayStore) {
            Signature[] signatures;
            try {
                // The signatures come from the installed package looked up by name; the uid check
                // above ties the caller to that package.
                signatures = packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException e) {
                // The caller's uid mapped to the Play Store, yet the package lookup failed. This
                // throws out of handleMessage instead of only logging.
                throw new IllegalStateException("Play Store signature not found.");
            }
            for (Signature signature : signatures) {
                if (signature.equals(PlayStoreSignatures.DEBUG) || signature.equals(PlayStoreSignatures.RELEASE)) {
                    signatureMatches = true;
                    break;
                }
            }
            if (!signatureMatches) {
                Log.w("dpcsupport", "Play Store signature doesn't match.");
            }
        } else {
            String s = Arrays.toString(callerPackages);
            Log.w("dpcsupport", new StringBuilder(32 + String.valueOf(s).length()).append("Proxy caller ").append(s).append(" is not Play Store.").toString());
        }
        if (signatureMatches) {

            String targetPackageName = message.getData().getString("packageName");
            Bundle appRestrictions = message.getData().getBundle("applicationRestrictions");

            // Missing fields throw instead of being logged, unlike the caller checks above, so a
            // verified caller with a malformed message surfaces an exception.
            if (targetPackageName == null) {
                throw new IllegalArgumentException("packageName cannot be null.");
            }
            if (appRestrictions == null) {
                throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
            }
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setApplicationRestrictions(adminComponent, targetPackageName, appRestrictions);

            // Both branches log the same prefix; the package name is appended only when it is not
            // empty.
            Log.d("dpcsupport", targetPackageName.length() != 0 ? "Application restrictions set for package ".concat(targetPackageName) : new String("Application restrictions set for package "));
        }
    }
}
