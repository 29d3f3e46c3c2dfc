/*
 * Defines the SQLite schema behind XaasDatabase: one table for messages and two audit tables, one
 * for root-check results and one for location samples. onCreate builds all three tables at schema
 * version 2. onUpgrade takes a version 1 database to version 2 by adding the two location columns
 * that version 2 introduced, so fresh and upgraded installs end with the same columns.
 */
package app.privatia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class MessageDbHelper extends SQLiteOpenHelper {
    /**
     * XaasDatabase builds every query from these table-name constants, so renaming one here
     * renames it everywhere.
     */
    static final String MESSSAGE_TABLE = "message";
    static final String ROOT_TABLE = "AuditRoot";
    static final String LOCATION_TABLE = "AuditLocation";

    MessageDbHelper(Context context) {
        // Database file name and schema version. Raising the version makes SQLiteOpenHelper call
        // onUpgrade on existing installs.
        super(context, "message_db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                MESSSAGE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "message_id TEXT, " + "title TEXT, " + "message TEXT, "
                + "receive_date TEXT, " + "is_read INTEGER, " +
                "is_deleted INTEGER, " + "datetime_delete TEXT," +
                "datetime_check TEXT," + "datetime_sync TEXT, " +
                "local_id TEXT, " + "datetime_read TEXT, " +
                "is_synced INTEGER ," + "datetime_send TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                ROOT_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "datetime_check TEXT, " + "datetime_sync TEXT, " +
                "is_synced INTEGER, " + "jb_detail TEXT, " +
                "jb_result INTEGER, " + "local_id TEXT);");
        // accuracy and flag are the last two location columns, and they are exactly the columns
        // onUpgrade adds, so the create path and the upgrade path must change together.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                LOCATION_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "datetime_check TEXT, " + "datetime_sync TEXT, " +
                "is_synced INTEGER, " + "loc_altitude TEXT, " +
                "loc_direction TEXT," + "loc_distance TEXT," +
                "loc_latitude TEXT," + "loc_longitude TEXT," +
                "loc_speed TEXT," + "network_type TEXT," +
                "network_detail TEXT, " + "local_id TEXT, " +
                "accuracy REAL, " + "flag INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact step from 1 to 2 is handled; any other version pair leaves the tables as
        // they are.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(
                    "ALTER TABLE " + LOCATION_TABLE +
                            " ADD COLUMN accuracy REAL;");
            db.execSQL(
                    "ALTER TABLE " + LOCATION_TABLE +
                            " ADD COLUMN flag INTEGER;");
        }
    }
}
