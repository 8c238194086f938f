/*
 * Creates the SQLite schema the SDK stores use: two event tables with the same columns, a
 * remote-config table keyed by parameter name, and a shunt table.
 */
package event.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: tracked events, record logs, remote-config parameters and shunt records.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "se_sdk.db";
    private static final int DB_VERSION = 1;

    public SqliteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // eventId is the primary key, so each event table holds at most one row per event id.
        String eventColumns = "(eventId TEXT PRIMARY KEY, eventData TEXT, ts INTEGER, state INTEGER, tms INTEGER, "
                + "trackEventName TEXT, importanceLevel INTEGER)";
        db.execSQL("create table if not exists se_track_event " + eventColumns);
        db.execSQL("create table if not exists se_record_log " + eventColumns);
        db.execSQL("create table if not exists se_remote_config (name TEXT PRIMARY KEY, type INTEGER, value TEXT, "
                + "source INTEGER, data_status INTEGER, tms INTEGER, subject_name TEXT, subject_value TEXT, "
                + "group_id TEXT, entity_id TEXT, status INTEGER)");
        // No key or unique constraint here: duplicates are kept out only by callers checking
        // first, as ExperimentStore does.
        db.execSQL("create table if not exists se_shunt (subjectId TEXT, groupId TEXT, entityId TEXT, appkey TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every statement uses "if not exists", so an upgrade only adds missing tables and leaves
        // existing ones and their rows as they are.
        onCreate(db);
    }
}
