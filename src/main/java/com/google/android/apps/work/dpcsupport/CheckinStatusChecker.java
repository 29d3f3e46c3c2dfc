/*
 * Decides whether the device has finished checkin by reading an android id from the Google
 * services content provider. If there is no id, it starts a CheckinWaiter that listens for the
 * checkin-complete broadcast, with a two-minute timeout. ensureCheckin is the entry point, and
 * CheckinWaiter calls hasAndroidId again to judge the final result.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import install.InstallListener;

final class CheckinStatusChecker {
    private static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");
    private static final IntentFilter CHECKIN_COMPLETE_FILTER;
    static final long CHECKIN_TIMEOUT_MILLIS;
    private final Context context;
    private final Handler handler;

    static {
        CHECKIN_COMPLETE_FILTER = new IntentFilter("com.google.android.checkin.CHECKIN_COMPLETE");
        CHECKIN_TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
    }

    CheckinStatusChecker(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Returns true only when the provider yields a row with at least two columns whose second
     * column parses as a nonzero long. A missing cursor, an empty result, a short row or an
     * unparsable value all give false.
     */
    final boolean hasAndroidId() {
        String[] projection = { "android_id" };
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(GSERVICES_URI, null, null, projection, null);

            if (cursor == null) {
                return false;
            }

            boolean moveResult = cursor.moveToFirst();

            if (!moveResult) {
                return false;
            }

            // The value is read from index 1, so a row with fewer than two columns has nothing to
            // read.
            if (cursor.getColumnCount() < 2) {
                return false;
            }

            // A null or zero value means checkin has not given the device its id yet.
            return Long.parseLong(cursor.getString(1)) != 0;
        } catch (NumberFormatException exception) {
            // A malformed id is logged and treated as no id; the method falls through to false
            // after the finally block closes the cursor.
            Log.e("dpcsupport", "Exception parsing android id.", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Reports success at once if the id is already present. Otherwise CheckinWaiter calls the
     * listener later, from either the broadcast path or the timeout path.
     */
    final void ensureCheckin(InstallListener listener) {
        if (hasAndroidId()) {
            Log.i("dpcsupport", "Device has already done checkin.");
            listener.onSuccess();
            return;
        }

        Log.i("dpcsupport", "Ensuring checkin is complete.");
        // The waiter registers its receiver and schedules its timeout after 120000 ms, the two
        // minutes converted in the static block.
        new CheckinWaiter(this, context, handler, CHECKIN_COMPLETE_FILTER, CHECKIN_TIMEOUT_MILLIS, listener).start();
    }
}
