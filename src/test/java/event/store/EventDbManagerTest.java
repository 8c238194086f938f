/*
 * Checks how flush trims se_track_event once it grows past 10000 rows. insertBulk() writes pending
 * "bulk" rows straight into SQLite, and count() and rows() then measure which timestamps are left.
 * At exactly 10000 rows, 100 bulk rows leave the table, the oldest hundred stay, and no "_delete"
 * event is sent. At 10050 rows, the rows with ts 1 to 100 are removed and a "_delete" event is
 * sent.
 */
package event.store;

import static engine.event.TrackEventTest.rows;
import static engine.event.TrackEventTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import engine.config.SdkConfig;
import engine.core.EventDispatcher2;
import testsupport.SdkTestBase;

public class EventDbManagerTest extends SdkTestBase {

    private static int count(String where) {
        try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase()
                .rawQuery("select count(*) from se_track_event where trackEventName = 'bulk' and " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Inserts one row for each ts from fromTs to toTs inclusive, with state 0 and tms equal to ts.
     * A single transaction commits them all at once, so no flush sees a partial batch.
     */
    private static void insertBulk(int fromTs, int toTs) {
        SQLiteDatabase db = EventDbManager.getInstance().dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (int ts = fromTs; ts <= toTs; ts++) {
            db.execSQL("insert into se_track_event(eventId,eventData,ts,state,tms,trackEventName,importanceLevel) values (?,?,?,0,?,'bulk',100)",
                    new Object[]{"bulk-" + ts, "{\"_event_name\":\"bulk\",\"_ts\":" + ts + ",\"properties\":{}}", ts, ts});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Test
    public void flushTrimsTheOldest100OnlyPast10000RowsAndSendsDelete() throws Exception {
        SdkConfig config = new SdkConfig();
        config.paused = true; // no report-timer flushes, also from earlier starts
        startSdk(config);
        awaitEvent("_appStart");
        // Waits until earlier events have left the table, so the counts below see only bulk rows.
        until(() -> rows(null) == 0);
        insertBulk(1, 10000);
        EventDispatcher2.getInstance().flush();
        until(() -> rows("bulk") == 9900);
        assertEquals(100, count("ts <= 100"));
        assertTrue(events("_delete").isEmpty());

        // 9900 rows plus 150 gives 10050, which is past 10000, so this flush has to trim.
        insertBulk(10001, 10150);
        EventDispatcher2.getInstance().flush();
        awaitEvent("_delete");
        assertEquals(0, count("ts <= 100"));
        assertEquals(100, count("ts between 101 and 200"));
    }
}
