package app.util;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

import in.pribelix.mdm.R;

import java.util.Set;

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
    public static void saveKioskSettings(Context context, String pinCode, Set packages) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString("kiosk.pin", pinCode).
                putStringSet("kiosk.applications", packages).
                apply();
    }
}
