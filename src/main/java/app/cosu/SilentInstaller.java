package app.cosu;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DevicePolicyUtils;
import device.Logger;

/**
 * Installs and uninstalls user apps to match a JSON list of managed packages. A package is treated
 * as managed once its name is a key in the "SilentInstaller" preferences; only the key's presence
 * is checked, never its value.
 */
public final class SilentInstaller {
    final Context context;
    PackageDownloader downloader;
    DownloadManager downloadManager;
    final BroadcastReceiver downloadReceiver = new PackageDownloadReceiver(this);
    final BroadcastReceiver installReceiver = new PackageInstallReceiver(this);

    public SilentInstaller(Context context) {
        this.context = context;
    }

    /**
     * Synchronizes the application with a list of managed application configurations.
     *
     * @param context The current context.
     * @param array A JSONArray containing the configurations for the managed applications.
     */
    public final void sync(Context context, JSONArray array) {
        SharedPreferences preferences = context.getSharedPreferences("SilentInstaller", Context.MODE_PRIVATE);
        try {
            // Parsing finishes before anything is written, so a JSONException leaves preferences
            // and installed apps untouched. A non-integer "Version" throws NumberFormatException,
            // which this catch does not handle.
            HashMap<String, PackageConfig> config = this.parseConfig(array);
            HashMap<String, PackageConfig> installedApps = this.listUserPackages();

            // The removal list is built from the state as it was before this sync. Only packages
            // that are recorded, installed as user apps and absent from the new config qualify.
            List<String> packagesToUninstall = this.collectUninstalled(preferences, config, installedApps);

            this.startSilentInstalls(preferences, config, installedApps);

            // Uninstall only starts the request; the record is dropped straight away, so a package
            // whose uninstall fails stops being tracked.
            for (String packageName : packagesToUninstall) {
                this.uninstallPackage(packageName);
                preferences.edit().remove(packageName).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startSilentInstalls(SharedPreferences preferences, Map<String, PackageConfig> config, Map<String, PackageConfig> installedApps) {
        HashMap<String, PackageConfig> installedApps2 = new HashMap<>(installedApps);

        for (Map.Entry<String, PackageConfig> entry : config.entrySet()) {
            PackageConfig pkgConfig = entry.getValue();
            // Every configured package is recorded, even one that is not required or has no URL.
            // If it later leaves the config while installed, it is uninstalled.
            boolean packageInstalled = preferences.getString(pkgConfig.packageName, null) != null;

            // The first URL stored is kept; later URL changes for the same package are not written
            // back.
            if (!packageInstalled) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(pkgConfig.packageName, pkgConfig.manifestUrl);
                editor.apply();
            }

            if (!pkgConfig.required || TextUtils.isEmpty(pkgConfig.manifestUrl)) {
                continue;
            }

            PackageConfig installedApp = installedApps2.get(pkgConfig.packageName);
            Integer version = installedApp != null ? installedApp.version : null;

            // Any difference triggers a download, older or newer. Config 5 with installed 4 or 6
            // both download; a missing Version (-1) differs from almost any real versionCode.
            if (version == null || pkgConfig.version != version) {
                Logger.debug("Starting silent installation of " + pkgConfig.packageName);
                String packageName = pkgConfig.packageName;
                String url = pkgConfig.manifestUrl;
                // Silent install needs API 23+ and device-owner status; otherwise the package is
                // only logged and skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DevicePolicyUtils.isDeviceOwner(this.context)) {
                    this.downloadManager = (DownloadManager) this.context.getSystemService("download");
                    // Receivers are registered before the download is queued so a completion
                    // broadcast cannot arrive unheard.
                    // DOWNLOAD_COMPLETE comes from the download provider, INSTALL_COMPLETE from this app's PendingIntent.
                    // Registered once: a receiver registered per package hears each broadcast once per package.
                    if (this.downloader == null) {
                        ContextCompat.registerReceiver(this.context, this.downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), ContextCompat.RECEIVER_EXPORTED);
                        ContextCompat.registerReceiver(this.context, this.installReceiver, new IntentFilter("com.afwsamples.testdpc.INSTALL_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
                    }
                    this.downloader = PackageDownloader.getInstance();
                    this.downloader.enqueueDownload(this.downloadManager, packageName, url);
                } else {
                    Logger.warn("Cannot install " + packageName + ", not device owner or sdk level criteria is not met");
                }
            }
        }
    }

    /**
     * Lists all installed user packages on the device.
     * 
     * @return a map where the keys are package names and the values are PackageConfig objects for packages that are not system apps.
     */
    private HashMap<String, PackageConfig> listUserPackages() {
        PackageManager pm = this.context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        HashMap<String, PackageConfig> userPackages = new HashMap<>();
        for (PackageInfo packageInfo : packages) {
            // System apps are left out, so they never count as installed here and are never chosen
            // for uninstall.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                userPackages.put(packageInfo.packageName, new PackageConfig(packageInfo.packageName, null, packageInfo.versionCode, false));
            }
        }
        return userPackages;
    }

    private List<String> collectUninstalled(SharedPreferences preferences, Map<String, PackageConfig> config, Map<String, PackageConfig> installedApps) {
        HashMap<String, PackageConfig> installedApps2 = new HashMap<>(installedApps);
        ArrayList<String> packagesToUninstall = new ArrayList<>();
        for (Map.Entry<String, PackageConfig> entry : installedApps2.entrySet()) {
            PackageConfig pkgConfig = entry.getValue();
            boolean packageInstalled = preferences.getString(pkgConfig.packageName, null) != null;
            boolean packageRemoved = config.get(pkgConfig.packageName) == null;
            // Both must hold: a recorded package missing from config but not installed, or
            // installed but never recorded, is left alone.
            if (packageInstalled && packageRemoved) {
                Logger.debug("uninstall:" + pkgConfig.packageName);
                packagesToUninstall.add(pkgConfig.packageName);
            }
        }
        return packagesToUninstall;
    }

    /**
     * Parses the JSON configuration for managed applications and returns a map of package names to PackageConfig objects.
     *
     * @param array The JSON configuration for the managed applications.
     * @return A map where the keys are package names and the values are PackageConfig objects for the managed applications.
     * @throws JSONException If there is an error parsing the JSON configuration.
     */
    private HashMap<String, PackageConfig> parseConfig(JSONArray array) throws JSONException {
        HashMap<String, PackageConfig> configMap = new HashMap<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject pkgConfigJson = array.getJSONObject(i);

            // getString throws when "PackageName" is missing, which aborts the whole sync.
            String packageName = pkgConfigJson.getString("PackageName");
            // A store app has "ManifestURL": null, which is no URL (empty, as a missing key).
            String manifestUrl = pkgConfigJson.isNull("ManifestURL") ? "" : pkgConfigJson.optString("ManifestURL");
            // Version is read as text so that both 3 and "3" parse; 3.5 or "abc" throws
            // NumberFormatException.
            int version = Integer.parseInt(pkgConfigJson.optString("Version", "-1"));
            // parseBoolean accepts "true" in any letter case; every other value, including a
            // missing key, gives false.
            boolean required = Boolean.parseBoolean(pkgConfigJson.optString("Required", "False"));

            PackageConfig packageConfig = new PackageConfig(packageName, manifestUrl, version, required);
            // A repeated package name replaces the earlier entry.
            configMap.put(packageName, packageConfig);
        }

        return configMap;
    }

    /**
     * Uninstalls a package silently with specified package name.
     *
     * @param packageName The name of the package to be uninstalled.
     */
    private void uninstallPackage(String packageName) {
        Intent intent = new Intent(this.context, this.context.getClass());
        // From API 31 a PendingIntent must state its mutability; immutable is enough because the
        // intent is only used as a sender.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Request code 0 with the same intent means every call reuses one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, flags);
        PackageInstaller packageInstaller = this.context.getPackageManager().getPackageInstaller();
        packageInstaller.uninstall(packageName, pendingIntent.getIntentSender());
    }

    /**
     * Uninstalls every installed package that was previously recorded as managed.
     *
     * @param context The context used to retrieve SharedPreferences and apply changes.
     */
    public final void uninstallMissing(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SilentInstaller", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // An empty config makes every recorded, installed user package a removal candidate.
        // Records for packages that are no longer installed stay.
        HashMap<String, PackageConfig> emptyConfig = new HashMap<>();
        HashMap<String, PackageConfig> installedApps = this.listUserPackages();
        List<String> packagesToUninstall = this.collectUninstalled(preferences, emptyConfig, installedApps);

        for (String packageName : packagesToUninstall) {
            this.uninstallPackage(packageName);
            editor.remove(packageName).apply();
        }
    }
}
