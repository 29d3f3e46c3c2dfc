// Stand-in for the Google services framework's settings provider, content://com.google.android.gsf.gservices
// (part of the Play services host on a phone, not available here).
package com.google.android.gsf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

/**
 * Answers a query with one (key, value) row for each key named in the selection arguments. The
 * value of "android_id", the id that check-in gives the device, is the device's Android id as a
 * decimal number, and null while the device has none; other keys have no value here.
 */
public class GservicesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
        if (selectionArgs != null) {
            for (String key : selectionArgs) {
                cursor.addRow(new Object[] {key, "android_id".equals(key) ? androidId() : null});
            }
        }
        return cursor;
    }

    private String androidId() {
        String id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? null : Long.toString(Long.parseUnsignedLong(id, 16));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
