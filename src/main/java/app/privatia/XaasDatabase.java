/*
 * Wraps the SQLite database from MessageDbHelper with typed inserts, updates and queries for
 * messages, root-check records and location records. All instances share one static helper, which
 * is replaced only when it is null or its database is closed. Rows start with is_synced 0 and flip
 * to 1 through the mark...Synced methods once the server accepts them. Marking a message read or
 * deleted, or setting its body, resets is_synced to 0 so the row is uploaded again. Every query
 * method except getMessage returns a cursor already moved to its first row, and callers close the
 * cursors. The trim methods cap each table at about its newest 1000 rows.
 */
package app.privatia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public final class XaasDatabase {
    /**
     * Shared by every instance, so all of them work on one connection.
     */
    private static MessageDbHelper helper;

    private SQLiteDatabase database;

    public XaasDatabase(Context context) {

        // getWritableDatabase opens or creates the database as a side effect; a new helper is
        // built only if that database is not open.
        if (helper == null || !helper.getWritableDatabase().isOpen()) {
            helper = new MessageDbHelper(context.getApplicationContext());
        }

        database = helper.getWritableDatabase();
    }

    /**
     * Returns null when the query returns null or no row matches. Column 1 is message_id in
     * getMessage's select list, so that column order must not change.
     */
    public String getMessageId(long localId) {
        Cursor cursor = null;
        String messageId = null;
        cursor = getMessage(localId);

        if (null == cursor) {
            return messageId;
        }

        if (cursor.moveToFirst()) {
            messageId = cursor.getString(1);
        }
        cursor.close();
        return messageId;
    }

    public void markMessageRead(long localId) {

        String[] selectionArgs = {Long.toString(localId)};

        ContentValues values = new ContentValues();
        // Resetting is_synced makes syncMessages upload the new read state. datetime_check and
        // datetime_read both get the current time in seconds.
        values.put("is_synced", 0);
        values.put("is_read", 1);
        values.put("datetime_check", (System.currentTimeMillis()/1000));
        values.put("datetime_read", (System.currentTimeMillis()/1000));
        database.update(MessageDbHelper.MESSSAGE_TABLE, values, "_id=?", selectionArgs);

    }

    public void clearAll() {
        // Removes every row from all three tables; the tables themselves remain.
        database.delete(MessageDbHelper.MESSSAGE_TABLE,null, null);
        database.delete(MessageDbHelper.ROOT_TABLE,null, null);
        database.delete(MessageDbHelper.LOCATION_TABLE,null, null);

    }


    public void markMessageSynced(String messageId) {
        String[] selectionArgs = {messageId};
        ContentValues values = new ContentValues();
        values.put("is_synced", 1);

        // Matches by server message_id rather than local _id, so all rows sharing that id are
        // flagged. The logged count shows how many rows matched.
        int count =
                database.update(MessageDbHelper.MESSSAGE_TABLE, values, "message_id=?",
                        selectionArgs);
        Log.i("XaasDatabaseHelper",
                XaasDatabase.class.getName() +
                        ".updateMessageIsSync: Updated Rows =" + count);
    }

    public void markMessageDeleted(long localId) {
        String[] selectionArgs = {Long.toString(localId)};

        ContentValues values = new ContentValues();
        values.put("is_synced", 0);
        values.put("is_deleted", 1);
        // Deletion only sets a flag and a timestamp in seconds; the row stays, so its state can
        // still be uploaded.
        values.put("datetime_delete", (System.currentTimeMillis()/1000));
        database.update(MessageDbHelper.MESSSAGE_TABLE, values, "_id=?", selectionArgs);
    }

    public long insertMessage(String messageId, String title, String sendDate,
                              String message) {

        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("title", title);
        values.put("message", message);
        // receive_date is the local insert time in seconds, and local_id records the device
        // locale, e.g. "en_US". The return value is the new _id, or -1 if the insert fails.
        values.put("receive_date", (System.currentTimeMillis()/1000));
        values.put("is_read", 0);
        values.put("is_deleted", 0);
        values.put("is_synced", 0);
        values.put("local_id", Locale.getDefault().toString());
        values.put("datetime_send", sendDate);
        return database.insert(MessageDbHelper.MESSSAGE_TABLE, null, values);
    }

    public void setMessageBody(long localId, String body) {
        String[] selectionArgs = {Long.toString(localId)};
        ContentValues values = new ContentValues();
        values.put("is_synced", 0);
        values.put("message", body);
        // Resetting is_synced queues the row for upload again after its body is filled in.
        database.update(MessageDbHelper.MESSSAGE_TABLE, values, "_id=?", selectionArgs);
    }

    public void trimMessages() {
        // Keeps rows whose datetime_send is at least the lowest value among the 1000 newest by
        // datetime_send, so ties at that value can keep more than 1000 rows. With 1000 rows or
        // fewer, the minimum covers every row and nothing is deleted. Rows with a null
        // datetime_send never match the comparison and are kept.
        database.delete(MessageDbHelper.MESSSAGE_TABLE,
                "datetime_send < (SELECT min(datetime_send) " +
                        "FROM ( SELECT * " +
                        "FROM " +
                        MessageDbHelper.MESSSAGE_TABLE +
                        " ORDER BY datetime_send DESC LIMIT " +
                        1000 + " ))", null);
    }

    public Cursor getUnsyncedMessages() {
        Cursor cursor = null;
        String[] selectionArgs = {"0"};
        // The column order is relied on by uploadMessageStates, which reads the columns by index.
        cursor = database.rawQuery(
                "SELECT _id, message_id,receive_date,datetime_read,datetime_delete,is_read,is_deleted," +
                        "is_synced FROM " + MessageDbHelper.MESSSAGE_TABLE + " where " +
                        "is_synced = ?" + ";", selectionArgs);

        if (null == cursor) {
            return cursor;
        }
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getMessage(long localId) {
        String[] selectionArgs = {Long.toString(localId)};
        // Uses the same select list as getUnsyncedMessages, so uploadMessageStates can read either
        // cursor. This cursor is not moved to its first row.
        return database.rawQuery(
                "SELECT _id, message_id,receive_date,datetime_read,datetime_delete,is_read,is_deleted," +
                        "is_synced FROM " + MessageDbHelper.MESSSAGE_TABLE + " where " +
                        "_id = ?" + ";", selectionArgs);
    }

    public Cursor getRecentMessages() {
        Cursor cursor = null;

        String[] selectionArgs = {
                Integer.toString(40)};

        // Returns the 40 highest _id rows that are not flagged deleted, newest first.
        cursor = database.rawQuery(
                "SELECT _id, title, message, receive_date, is_read, " +
                        "message_id from " + MessageDbHelper.MESSSAGE_TABLE + " where " +
                        "is_deleted <> 1 order by _id desc limit ?;",
                selectionArgs);

        if (null == cursor) {
            return cursor;
        }
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getMessagesWithoutBody() {
        Cursor cursor = null;
        // Selects non-deleted rows whose body is SQL NULL, which fetchMessageDetails then fills
        // in. A body stored as an empty string does not match.
        cursor = database.rawQuery("SELECT _id, title, message, receive_date," +
                " is_read, message_id from " +
                MessageDbHelper.MESSSAGE_TABLE + " where is_deleted <> 1 and message is " +
                "null;", null);

        if (null == cursor) {
            return cursor;
        }
        cursor.moveToFirst();
        return cursor;
    }

    public void markRootSynced(String localId) {
        String[] selectionArgs = {localId};
        ContentValues values = new ContentValues();
        long syncTime = System.currentTimeMillis() / 1000;
        values.put("is_synced", 1);
        values.put("datetime_sync", syncTime);
        // Sets datetime_sync, replacing the empty string that insertRoot stores.
        int count = database.update(MessageDbHelper.ROOT_TABLE, values,
                "_id=?", selectionArgs);
        Log.i("XaasDatabaseHelper",
                XaasDatabase.class.getName() +
                        ".updateRootSyncflag: Updated Rows =" + count);

    }

    public void markLocationSynced(String localId) {
        String[] selectionArgs = {localId};
        ContentValues values = new ContentValues();
        long syncTime = System.currentTimeMillis() / 1000;
        values.put("is_synced", 1);
        values.put("datetime_sync", syncTime);
        int count =
                database.update(MessageDbHelper.LOCATION_TABLE,
                        values, "_id=?",
                        selectionArgs);
        Log.i("XaasDatabaseHelper",
                XaasDatabase.class.getName() +
                        ".updateLocationSyncflag: Updated Rows =" + count);

    }

    public Cursor getUnsyncedRoots() {
        Cursor cursor = null;
        // The column order is relied on by syncRootState, which reads the columns by index 0 to 6.
        cursor = database.rawQuery(
                "SELECT _id, datetime_check, datetime_sync, is_synced, " +
                        "jb_detail,jb_result, local_id FROM " +
                        MessageDbHelper.ROOT_TABLE + " WHERE " +
                        "is_synced <> 1 order by _id desc;", null);
        if (null == cursor) {
            return cursor;
        }
        cursor.moveToFirst();
        return cursor;
    }

    public long insertRoot(String detail, String result) {

        ContentValues values = new ContentValues();
        values.put("datetime_check", (System.currentTimeMillis()/1000));
        // datetime_sync stays an empty string until markRootSynced sets it; jb_result is stored as
        // "1" or "0".
        values.put("datetime_sync", "");
        values.put("is_synced", 0);
        values.put("jb_detail", detail);
        values.put("jb_result", result);
        values.put("local_id", Locale.getDefault().toString());

        return database.insert(MessageDbHelper.ROOT_TABLE, null,
                values);
    }

    public Cursor getUnsyncedLocations() {
        Cursor cursor = null;
        // The column order is relied on by syncLocations, which reads the columns by index 0 to
        // 14.
        cursor = database.rawQuery(
                "SELECT " +
                        "_id, " +
                        "datetime_check, " +
                        "datetime_sync, " +
                        "is_synced, " +
                        "loc_altitude, " +
                        "loc_direction, " +
                        "loc_distance, " +
                        "loc_latitude, " +
                        "loc_longitude, " +
                        "loc_speed, " +
                        "network_type, " +
                        "network_detail, " +
                        "local_id, " +
                        "accuracy, " +
                        "flag " +
                        "FROM " +
                        MessageDbHelper.LOCATION_TABLE + " " +
                        "WHERE is_synced <> 1 order by _id desc;", null);
        if (null == cursor) {
            return cursor;
        }
        cursor.moveToFirst();
        return cursor;
    }

    public long insertLocation(String timestamp, String altitude,
                               String latitude, String longitude,
                               String speed, double accuracy, int flag) {
        ContentValues values = new ContentValues();
        values.put("datetime_check", timestamp);
        values.put("is_synced", 0);
        values.put("loc_altitude", altitude);
        // Direction, distance, the network fields and local_id are stored as empty strings, and
        // syncLocations uploads them that way.
        values.put("loc_direction", "");
        values.put("loc_distance", "");
        values.put("loc_latitude", latitude);
        values.put("loc_longitude", longitude);
        values.put("loc_speed", speed);
        values.put("network_type", "");
        values.put("network_detail", "");
        values.put("local_id", "");
        values.put("accuracy", accuracy);
        values.put("flag", flag);

        return database.insert(MessageDbHelper.LOCATION_TABLE, null,
                values);
    }

    public Cursor getLatestRoot() {
        Cursor cursor = null;
        // Yields at most one row, the one with the highest _id; column 1 is jb_result.
        cursor = database.rawQuery(
                "SELECT _id, jb_result FROM " + MessageDbHelper.ROOT_TABLE +
                        " order by _id desc limit 1;", null);
        if (null == cursor) {
            return cursor;
        }
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getRecentLocations() {
        Cursor cursor = null;
        String[] selectionArgs = {
                Integer.toString(40)};

        // Returns the 40 highest _id location rows newest first, whatever their sync state.
        cursor = database.rawQuery(
                "SELECT " +
                        "_id, " +
                        "datetime_check, " +
                        "datetime_sync, " +
                        "is_synced, " +
                        "loc_altitude, " +
                        "loc_direction, " +
                        "loc_distance, " +
                        "loc_latitude, " +
                        "loc_longitude, " +
                        "loc_speed, " +
                        "network_type, " +
                        "network_detail, " +
                        "local_id, " +
                        "accuracy, " +
                        "flag " +
                        "FROM " + MessageDbHelper.LOCATION_TABLE +
                        " order by _id desc limit ?;", selectionArgs);

        if (null == cursor) {
            return cursor;
        }
        cursor.moveToFirst();
        return cursor;

    }


    public void trimAuditRoots() {
        // Deletes ids below the lowest of the 1000 highest ids. For example, with ids 1 to 1500
        // the lowest kept id is 501, so rows 1 to 500 are removed; with 1000 rows or fewer nothing
        // is deleted.
        database.delete(MessageDbHelper.ROOT_TABLE,
                "_id < (SELECT min(_id) FROM " + "( SELECT _id FROM " +
                        MessageDbHelper.ROOT_TABLE +
                        " ORDER BY _id DESC LIMIT " + 1000 +
                        " ) AS " + MessageDbHelper.ROOT_TABLE + ")", null);
    }

    public void trimAuditLocations() {
        // Applies the same rule as trimAuditRoots to the location table.
        database.delete(MessageDbHelper.LOCATION_TABLE,
                "_id < (SELECT min(_id) FROM ( SELECT _id FROM " +
                        MessageDbHelper.LOCATION_TABLE +
                        " ORDER BY _id DESC LIMIT " + 1000 +
                        " ) AS " + MessageDbHelper.LOCATION_TABLE + ")", null);
    }

}
