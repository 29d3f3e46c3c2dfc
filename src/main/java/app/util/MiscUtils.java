package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

import app.policy.DeviceInfoCollector;

import device.Logger;

import in.pribelix.mdm.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MiscUtils {
    public static final int[] framingRectAttrs = {
            R.attr.zxing_framing_rect_height, R.attr.zxing_framing_rect_width,
            R.attr.zxing_preview_scaling_strategy, R.attr.zxing_use_texture_view};
    public static final int[] viewfinderAttrs = {
            R.attr.zxing_possible_result_points, R.attr.zxing_result_view,
            R.attr.zxing_viewfinder_laser, R.attr.zxing_viewfinder_laser_visibility,
            R.attr.zxing_viewfinder_mask};

    public static final int[] scannerLayoutAttrs = new int[]{
            R.attr.zxing_scanner_layout};

    /**
     * Compares loopers by identity, so a background thread with its own Looper still throws.
     */
    public static void checkMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    /**
     * Writes the simple class name, '{' and the identity hash in hex, e.g. "Foo{1b6d3586"; a null
     * object writes "null". No closing brace is written here.
     */
    public static void appendObjectSummary(Object object, StringBuilder sb) {
        if (object == null) {
            sb.append("null");
            return;
        }
        String objClassName = object.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so this uses the part of the full name
        // after the last dot, e.g. "Outer$1".
        if (objClassName.length() <= 0) {
            objClassName = object.getClass().getName();
            int lastDotIndex = objClassName.lastIndexOf('.');
            if (lastDotIndex > 0) {
                objClassName = objClassName.substring(lastDotIndex + 1);
            }
        }
        sb.append(objClassName);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(object)));
    }

    /**
     * Expects min <= max; otherwise the n < min branch wins. Example: clamp(5, 0, 3) is 3.
     */
    public static int clamp(int n, int min, int max) {
        if (n < min) {
            return min;
        } else if (n > max) {
            return max;
        }
        return n;
    }

    /**
     * Returns null until saveKioskSettings has stored this key.
     */
    public static Set getKioskApplications(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("kiosk.applications", null);
    }

    public static String getKioskPin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("kiosk.pin", null);
    }

    public static void setSavedStateOwner(View view, SavedStateRegistryOwner viewTreeSavedStateRegistryOwner) {
        view.setTag(R.id.view_tree_saved_state_registry_owner, viewTreeSavedStateRegistryOwner);
    }

    /**
     * PIN and package set go in one edit, so they are written together; apply() writes
     * asynchronously.
     */
    public static void saveKioskSettings(Context context, String pinCode, Set<String> packages) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString("kiosk.pin", pinCode).
                putStringSet("kiosk.applications", packages).
                apply();
    }

    /**
     * The policy currently in force on this device, as the JSON object the server's policy uses
     * (the DevicePolicyManager section of the device report). "{}" when it cannot be built.
     */
    public static String getCurrentPolicyJson(Context context) {
        try {
            return new DeviceInfoCollector(context).getPolicyJson().toString();
        } catch (JSONException e) {
            Logger.error("Couldn't build the current policy: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * Copies every key of overrides into target, replacing the value target had for that key.
     */
    public static void mergeJson(JSONObject target, JSONObject overrides) throws JSONException {
        Iterator<String> keys = overrides.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, overrides.get(key));
        }
    }

    /** Date and time in the short form of the current locale. */
    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /** The value a boolean global setting takes: "1" on, "0" off. */
    public static String toGlobalSettingValue(boolean enabled) {
        return enabled ? "1" : "0";
    }

    /**
     * Compares Build.VERSION.RELEASE with version, number by number between the dots; a missing or
     * non-numeric part counts as 0. Negative, zero or positive as the device release is lower
     * than, equal to or higher than version.
     */
    public static int compareReleaseVersion(String version) {
        String[] release = Build.VERSION.RELEASE.split("\\.");
        String[] other = version.split("\\.");
        for (int i = 0; i < Math.max(release.length, other.length); i++) {
            int a = i < release.length ? parseVersionPart(release[i]) : 0;
            int b = i < other.length ? parseVersionPart(other[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The installed companion dialer, or null when it is not installed. */
    public static PackageInfo getDialerPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("in.pribelix.mdm.dialer", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The activity that HOME currently resolves to, or null when nothing handles HOME. */
    public static ComponentName getDefaultHomeActivity(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return null;
        }
        return new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
    }

    /** Enables or disables one of this app's components without killing the app. */
    public static void setComponentEnabled(Context context, Class<?> cls, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
