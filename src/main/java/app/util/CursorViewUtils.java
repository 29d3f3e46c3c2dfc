/*
 * Small helpers for looking up cursor columns, attribute arrays for styled-attribute reads,
 * scaling a value by a fraction resource, and tagging a view with its lifecycle owner.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import in.pribelix.mdm.R;

public final class CursorViewUtils {

    public static final int[] nameIdTagAttrs = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};
    public static final int[] nameTagAttrs = {android.R.attr.name, android.R.attr.tag};

    /**
     * Looks up the plain column name first. Only when that misses, with a negative index, does it
     * retry with the name wrapped in backticks, e.g. "id" becomes "`id`", and that second lookup
     * throws if it also fails.
     */
    public static int getColumnIndexSafe(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            return columnIndex;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("`");
        sb.append(columnName);
        sb.append("`");
        return cursor.getColumnIndexOrThrow(sb.toString());
    }

    /**
     * The result is truncated toward zero, e.g. value 200 with a 50% fraction gives 100.
     */
    public static int scaleByFraction(Context context, int value, int fractionResId) {
        return (int) (((float) value) * context.getResources().getFraction(fractionResId, 1, 1));
    }

    /**
     * Stores the owner under the lifecycle-owner tag id, replacing any owner set before.
     */
    public static void setViewTreeLifecycleOwner(View view, LifecycleOwner lifecycleOwner) {
        view.setTag(R.id.view_tree_lifecycle_owner, lifecycleOwner);
    }
}
