/*
 * Turns on the restrictions proxy for one admin component. It first has PermissionGrantHelper make
 * sure the proxy service is enabled, throwing IllegalStateException when that service is missing
 * from the manifest. It then saves the flattened component in the preferences that
 * ApplicationRestrictionsHandler reads on each message. Until enable succeeds, the handler finds
 * no component and ignores requests.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Objects;

@TargetApi(21)
public final class ApplicationRestrictionsProxyEnabler {
    private final ComponentName adminComponent;
    private final Context context;

    public ApplicationRestrictionsProxyEnabler(Context context, ComponentName adminComponent) {
        this.context = Objects.requireNonNull(context, "Context cannot be null");
        // adminComponent is not null-checked, so a null value only fails later, in enable at
        // flattenToString.
        this.adminComponent = adminComponent;
    }

    public final void enable() {
        Context context = this.context;

        PermissionGrantHelper permissionGrantHelper;

        permissionGrantHelper = new PermissionGrantHelper(context, adminComponent, new DevicePolicyHelper(context));

        if (!permissionGrantHelper.ensureProxyServiceEnabled()) {
            Log.e("dpcsupport", String.format("Missing service %s in manifest.", "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"));
            throw new IllegalStateException(String.format("Missing service %s in manifest.", "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"));
        }
        Context appContext = this.context;
        ComponentName component = this.adminComponent;
        String componentStr = component.flattenToString();

        String preferencesName = "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler";
        // Reuses the handler's DEFAULT_FLAGS so both sides open the preferences file in the same
        // mode.
        int defaultFlags = ApplicationRestrictionsHandler.DEFAULT_FLAGS;
        SharedPreferences sharedPrefs = appContext.getSharedPreferences(preferencesName, defaultFlags);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String adminComponentKey = "managed_configurations_admin_component";
        // commit writes synchronously, so the component is stored before enable returns and the
        // next handled message finds it.
        editor.putString(adminComponentKey, componentStr).commit();
        Log.i("dpcsupport", "Enabled application restrictions proxy.");

    }

}
