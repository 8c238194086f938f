/*
 * Stores and retrieves SDK track events, diagnostic record logs, remote config rows and shunt
 * records in SQLite through one process-wide instance whose dbHelper is created by init and must
 * exist before any other call succeeds. Most methods share one pattern: get the database, return
 * early if it is null or closed, begin a transaction, run the SQL, mark it successful, and end it
 * in finally through endTransactionSafely, so an exception rolls back that method's changes. Most
 * public methods are synchronized on the instance, so their calls run one at a time. Track events
 * and record logs are selected, remapped and purged by numeric state values, and upload code
 * reads, updates and removes them through these methods. Inserting a track event also starts
 * reporting, either at once through EventDispatcher2 or through rescheduleTimer's count threshold.
 */
package event.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import engine.core.EventDispatcher2;
import engine.core.ReportTimerTask;
import engine.core.SdkCore;

import engine.config.SdkConfig;

import app.settings.report.EventReporter;
import app.util.EventIdListBuilder;
import app.util.EventPropertyEnricher;
import app.util.PreferenceCache;
import app.util.RecordLogHelper;
import app.util.RefreshInstallChecker;

import engine.check.EventJsonBuilder;
import engine.event.EventType;
import engine.event.TrackEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Database helper facade for track events, record logs, remote configs and shunt records.
 */
public final class EventDbManager {

    /**
     * Null until init runs; every database method reads it inside its try block, so a call made
     * before init fails there and takes that method's catch path instead of throwing to the
     * caller.
     */
    public SqliteHelper dbHelper;

    public EventDbManager() {
    }

    /**
     * Delegates to the holder class, whose static field is created when the holder is first
     * loaded, so all callers share one instance without explicit locking.
     */
    public static EventDbManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Returns the current number of stored track events.
     *
     * @return total stored event count or -1 when querying failed
     */
    public synchronized int countTrackEvents() {
        // Stays 0 when the database is null or closed and becomes -1 on an exception, so callers
        // can tell an unavailable database (0) from a failed query (-1).
        int totalEvent = 0;
        Cursor cursor = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return totalEvent;
            }
            sd.beginTransaction();
            cursor = sd.rawQuery("select count(*) from se_track_event", null);
            if (EventJsonBuilder.isNotNull(cursor)) {
                // A count(*) query always yields exactly one row, so moving to the first row and
                // reading column 0 gives the total.
                cursor.moveToFirst();
                totalEvent = cursor.getInt(0);
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find event nums and delete failed", e);
            // rescheduleTimer compares this result against a positive threshold, so -1 never
            // triggers a flush there.
            totalEvent = -1;
        } finally {
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sd);
        }
        return totalEvent;
    }

    /**
     * Deletes the oldest track events from the database.
     *
     * @param limit max rows to delete
     */
    public synchronized void deleteOldestTrackEvents(int limit) {
        SQLiteDatabase sd = null;
        try {
            // Writes go through getReadableDatabase like every other method here; the early return
            // below skips all work when no open database is available.
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // The subquery picks the eventIds of the oldest rows by ts; for example, limit 100
            // with 250 stored rows removes the 100 with the smallest ts and leaves 150.
            sd.execSQL("delete from se_track_event where eventId in (select eventId from se_track_event order by ts asc limit ?)",
                    new Object[]{limit});
            // The delete notification is posted before setTransactionSuccessful and before the
            // commit in finally, so listeners may run while the deletion is still uncommitted.
            TrackEvent event = new TrackEvent(EventType.TRACK_EVENT_TYPE_DELETE, "", null, null, null);
            EventDispatcher2.getInstance().postEvent(event);
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            // Failures are both recorded as a record log with code 20002 and written to the SDK
            // logger; neither path rethrows.
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findAllAndDelete(int limitNum)", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find event nums and delete failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Deletes track events in state 2 and the oldest ones once more than 10000 are stored;
     * with 10000 or fewer stored events nothing is committed.
     *
     * @param limit max rows to delete
     */
    public synchronized void trimTrackEvents(int limit) {
        Cursor cursorCount = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // State-2 rows are purged first so the following count only sees rows that remain
            // after that purge.
            sd.execSQL("delete from se_track_event where state = ?", new Object[]{2});
            cursorCount = sd.rawQuery("select count(*) from se_track_event", null);
            if (EventJsonBuilder.isNotNull(cursorCount) && cursorCount.moveToFirst()) {
                int countEvent = cursorCount.getInt(0);
                // The threshold is strict: with exactly 10000 rows the method returns here, while
                // 10001 rows lead to deleting the limit oldest rows by ts.
                if (countEvent <= 10000) {
                    return;
                }
                // Rows are chosen by eventId, so exactly min(limit, count) rows are removed when
                // eventIds are unique.
                sd.execSQL("delete from se_track_event where eventId in (select eventId from se_track_event order by ts asc limit ?)",
                        new Object[]{limit});
                TrackEvent event = new TrackEvent(EventType.TRACK_EVENT_TYPE_DELETE, "", null, null, null);
                EventDispatcher2.getInstance().postEvent(event);
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findAllAndDelete(int limitNum)", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find event nums and delete failed", e);
        } finally {
            if (EventJsonBuilder.isNotNull(cursorCount)) {
                cursorCount.close();
            }
            endTransactionSafely(sd);
        }
    }

    /**
     * Deletes record logs in state 2 and the oldest ones once more than 1000 are stored;
     * with 1000 or fewer stored record logs nothing is committed.
     *
     * @param limit max rows to delete
     */
    public synchronized void trimRecordLogs(int limit) {
        Cursor cursorCount = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // Same flow as trimTrackEvents but on se_record_log with a 1000-row threshold and no
            // delete notification.
            sd.execSQL("delete from se_record_log where state = ?", new Object[]{2});
            cursorCount = sd.rawQuery("select count(*) from se_record_log", null);
            if (EventJsonBuilder.isNotNull(cursorCount)) {
                cursorCount.moveToFirst();
                int countEvent = cursorCount.getInt(0);
                // For example, 1000 stored logs return here while 1001 logs go on to delete the
                // oldest ones.
                if (countEvent <= 1000) {
                    return;
                }
                // Rows are matched by ts rather than eventId, so any log sharing a timestamp with
                // one of the selected oldest rows is deleted as well, which can remove more than
                // limit rows.
                sd.execSQL("delete from se_record_log where ts in (select ts from se_record_log order by ts asc limit ?)",
                        new Object[]{limit});
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find record log nums and delete failed", e);
        } finally {
            if (EventJsonBuilder.isNotNull(cursorCount)) {
                cursorCount.close();
            }
            endTransactionSafely(sd);
        }
    }

    /**
     * Reads record logs in state 3.
     *
     * @param limit max rows to read
     * @return matching record logs
     */
    public synchronized List<EventRecord> queryRecordLogsByState(int limit) {
        List<EventRecord> totalEvent = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return totalEvent;
            }
            sd.beginTransaction();
            // Orders by importanceLevel ascending first, then oldest ts first within a level;
            // state and limit are bound as strings, as rawQuery requires, and SQLite converts them
            // for comparison.
            cursor = sd.rawQuery("select * from se_record_log where state = ? order by importanceLevel asc, ts asc limit ?",
                    new String[]{String.valueOf(3), String.valueOf(limit)});
            // Each row is copied field by field into a new EventRecord; getColumnIndexOrThrow
            // makes a missing column abort the whole read, leaving only the rows already added.
            while (cursor.moveToNext()) {
                EventRecord event = new EventRecord();
                event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                totalEvent.add(event);
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find record log data by state failed", e);
        } finally {
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sd);
        }
        return totalEvent;
    }

    /**
     * Updates record logs that match any uploaded event rows.
     *
     * @param events source events being uploaded
     * @param state target record log state
     */
    public synchronized void updateRecordLogState(List<EventRecord> events, int state) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // The id list is spliced directly into the SQL text, so its format is whatever
            // EventIdListBuilder produces; when it is empty the update is skipped.
            String ids = EventIdListBuilder.buildQuotedIdList(events);
            if (EventJsonBuilder.isNotEmpty(ids)) {
                sd.execSQL("update se_record_log set state = ? where eventId in (" + ids + ")", new Object[]{state});
            }
            // The caller's objects are updated even when the id list was empty and no row changed,
            // so in-memory state can differ from the table in that case.
            for (EventRecord e : events) {
                e.state = state;
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "update  record log db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Reads record logs in state 0 or 3 for upload while excluding one event id.
     *
     * @param size max rows to read
     * @param excludedEventId event id to exclude
     * @return loadable record logs
     */
    public synchronized List<EventRecord> queryRecordLogsExcluding(int size, String excludedEventId) {
        List<EventRecord> totalEvent = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return totalEvent;
            }
            sd.beginTransaction();
            // Reads state 0 and state 3 logs except one eventId, ordered by importanceLevel then
            // oldest ts; Android rejects null bind arguments, so a null excludedEventId ends in
            // the catch block and an empty list.
            cursor = sd.rawQuery("select * from se_record_log where state in (?,?) and eventId != ? order by importanceLevel asc, ts asc limit ?",
                    new String[]{String.valueOf(0), String.valueOf(3), excludedEventId, String.valueOf(size)});
            while (cursor.moveToNext()) {
                EventRecord event = new EventRecord();
                event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                // Enrichment runs before state, tms, ts, trackEventName and importanceLevel are
                // filled in, so at this point the record only carries eventData and eventId.
                EventPropertyEnricher.enrichEvent(event);
                event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                totalEvent.add(event);
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find record log data by state failed", e);
        } finally {
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sd);
        }
        return totalEvent;
    }

    /**
     * Checks whether an _appInstall track event is stored.
     *
     * @return true when an install event exists
     */
    public synchronized boolean hasAppInstallEvent() {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return false;
            }
            sd.beginTransaction();
            // The cursor is closed inside the success path only, unlike the other query methods
            // that close it in finally.
            Cursor cursor = sd.rawQuery("select * from se_track_event where trackEventName = ?",
                    new String[]{"_appInstall"});
            // Each row overwrites this variable, so after the loop it holds the last matching row,
            // or stays null when there is none.
            EventRecord event = null;
            if (EventJsonBuilder.isNotNull(cursor)) {
                while (cursor.moveToNext()) {
                    event = new EventRecord();
                    event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                    event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                    event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                    event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                    event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                    event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                    EventPropertyEnricher.enrichEvent(event);
                }
                cursor.close();
            }
            sd.setTransactionSuccessful();
            // The result only reports whether at least one row was read; the records built in the
            // loop are discarded.
            return EventJsonBuilder.isNotNull(event);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "update  record log db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
        return false;
    }

    /**
     * Reads _appInstall track events in state 3 or 0.
     *
     * @return matching install events
     */
    public List<EventRecord> queryAppInstallEvents() {
        List<EventRecord> totalEvent = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return totalEvent;
            }
            sd.beginTransaction();
            // No ORDER BY or LIMIT is applied, so every matching install row is returned in the
            // table's natural order.
            cursor = sd.rawQuery("select * from se_track_event where trackEventName = ? and state in (?,?) ",
                    new String[]{"_appInstall", String.valueOf(3), String.valueOf(0)});
            while (cursor.moveToNext()) {
                EventRecord event = new EventRecord();
                event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                EventPropertyEnricher.enrichEvent(event);
                totalEvent.add(event);
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findAppInstallOnly()", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find event data by state failed", e);
        } finally {
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sd);
        }
        return totalEvent;
    }

    /**
     * Reads track events in state 3 or 0 ordered for upload.
     *
     * @param size max rows to read
     * @return matching track events
     */
    public synchronized List<EventRecord> queryPendingTrackEvents(int size) {
        List<EventRecord> totalEvent = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return totalEvent;
            }
            sd.beginTransaction();
            // Unlike the record log queries, ts is sorted descending, so within one
            // importanceLevel the newest events come first and older ones are left when size cuts
            // the list short.
            cursor = sd.rawQuery("select * from se_track_event where state in (?,?) order by importanceLevel asc, ts desc limit ?",
                    new String[]{String.valueOf(3), String.valueOf(0), String.valueOf(size)});
            while (cursor.moveToNext()) {
                EventRecord event = new EventRecord();
                event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                // Enrichment happens after all columns are copied, so it sees the complete record.
                EventPropertyEnricher.enrichEvent(event);
                totalEvent.add(event);
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findAllOrderByTms(int limitNum)", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find event data by state failed", e);
        } finally {
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sd);
        }
        return totalEvent;
    }

    /**
     * Reads one remote config by name.
     *
     * @param key config key
     * @return first matching remote config or null
     */
    public synchronized RemoteConfig findRemoteConfig(String key) {
        Cursor cursor = null;
        SQLiteDatabase sd = null;
        RemoteConfig remoteConfig = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return null;
            }
            sd.beginTransaction();
            cursor = sd.rawQuery("select * from se_remote_config where name = ?",
                    new String[]{key});
            if (EventJsonBuilder.isNotNull(cursor)) {
                // Only the first matching row is read; further rows with the same name are ignored
                // and null is returned when none exist.
                if (cursor.moveToNext()) {
                    remoteConfig = new RemoteConfig();
                    remoteConfig.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    remoteConfig.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    // The column names differ from the field names here: data_status,
                    // subject_name, subject_value, group_id and entity_id map to camelCase fields.
                    remoteConfig.dataStatus = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));
                    remoteConfig.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    remoteConfig.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
                    remoteConfig.subjectName = cursor.getString(cursor.getColumnIndexOrThrow("subject_name"));
                    remoteConfig.subjectValue = cursor.getString(cursor.getColumnIndexOrThrow("subject_value"));
                    remoteConfig.groupId = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
                    remoteConfig.entityId = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
                    remoteConfig.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                }
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findOne(" + key + ")", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find event data failed", e);
        } finally {
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sd);
        }
        return remoteConfig;
    }

    /**
     * Reads all cached remote config rows.
     *
     * @return cached remote configs ordered by update time
     */
    public List<RemoteConfig> queryAllRemoteConfigs() {
        List<RemoteConfig> totalRc = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return totalRc;
            }
            sd.beginTransaction();
            // Both saveRemoteConfig and updateRemoteConfig set tms to the current time, so this
            // order lists the least recently written configs first.
            cursor = sd.rawQuery("select * from se_remote_config order by tms asc", null);
            while (cursor.moveToNext()) {
                RemoteConfig remoteConfig = new RemoteConfig();
                remoteConfig.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                remoteConfig.dataStatus = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));
                remoteConfig.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                remoteConfig.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                remoteConfig.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
                remoteConfig.subjectName = cursor.getString(cursor.getColumnIndexOrThrow("subject_name"));
                remoteConfig.subjectValue = cursor.getString(cursor.getColumnIndexOrThrow("subject_value"));
                remoteConfig.groupId = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
                remoteConfig.entityId = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
                remoteConfig.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                totalRc.add(remoteConfig);
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findRemoteConfigInfos()", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "find event data by state failed", e);
        } finally {
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sd);
        }
        return totalRc;
    }

    /**
     * Computes the database size from its page count and page size.
     *
     * @param path argument passed to PRAGMA page_count
     * @return size in bytes
     */
    public long getDatabaseSize(String path) {
        // An empty path returns 0 without touching the database.
        if (EventJsonBuilder.isEmpty(path)) {
            return 0;
        }
        long databaseSize = 0;
        SQLiteDatabase db = null;
        Cursor pageCountCursor = null;
        Cursor pageSizeCursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(db) || !db.isOpen()) {
                return databaseSize;
            }
            db.beginTransaction();
            // single quotes are doubled so the name stays inside the SQL string literal
            pageCountCursor = db.rawQuery("PRAGMA page_count('" + String.valueOf(path).replace("'", "''") + "')", null);
            pageSizeCursor = db.rawQuery("PRAGMA page_size", null);
            if (EventJsonBuilder.isNotNull(pageSizeCursor)) {
                if (pageCountCursor.moveToFirst() && pageSizeCursor.moveToFirst()) {
                    long pageCount = pageCountCursor.getLong(0);
                    long pageSize = pageSizeCursor.getLong(0);
                    // Size is pages times bytes per page; for example, 25 pages of 4096 bytes give
                    // 102400 bytes.
                    databaseSize = pageCount * pageSize;
                }
            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        } finally {
            // This method ends the transaction directly and never marks it successful, which only
            // rolls back reads; the cursors are closed after the transaction ends.
            if (EventJsonBuilder.isNotNull(db)) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    SdkCore.getInstance().getLogger().logException(e);
                }
            }
            if (EventJsonBuilder.isNotNull(pageCountCursor)) {
                pageCountCursor.close();
            }
            if (EventJsonBuilder.isNotNull(pageSizeCursor)) {
                pageSizeCursor.close();
            }
        }
        return databaseSize;
    }

    /**
     * Initializes the database helper.
     *
     * @param context Android context
     */
    public synchronized void init(Context context) {
        // A null context leaves any existing dbHelper untouched and only logs a message.
        if (EventJsonBuilder.isNull(context)) {
            SdkCore.getInstance().getLogger().logMessage("SolarEngineSDK.SeDbManager", "database init falied,context is null");
            return;
        }
        // Each call builds a fresh helper and replaces the previous one, so repeated init calls
        // swap the helper used by all later operations.
        dbHelper = new SqliteHelper(context);
    }

    /**
     * Inserts one track event and requests reporting afterwards.
     *
     * @param event track event to persist
     */
    public synchronized void insertTrackEvent(EventRecord event) {
        if (EventJsonBuilder.isNull(event)) {
            return;
        }
        // When the SDK marks the database unusable, the event is handed straight to the reporter,
        // 100 old rows are trimmed and the bypass flag is set; the insert and reporting trigger
        // below are skipped.
        if (!SdkCore.getInstance().isDatabaseUsable()) {
            EventReporter.getInstance().reportEvent(event);
            // This call re-enters the same monitor, which Java allows because synchronized locks
            // are reentrant.
            deleteOldestTrackEvents(100);
            SdkCore.getInstance().setDatabaseBypassed(true);
            return;
        }
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            // When the database is null or closed nothing is inserted and nothing is logged, but
            // the reporting trigger below still runs.
            if (EventJsonBuilder.isNotNull(sd) && sd.isOpen()) {
                sd.beginTransaction();
                ContentValues cv = new ContentValues();
                cv.put("eventData", event.eventData);
                cv.put("eventId", event.eventId);
                cv.put("ts", event.ts);
                cv.put("state", event.state);
                cv.put("tms", event.tms);
                cv.put("trackEventName", event.trackEventName);
                cv.put("importanceLevel", event.importanceLevel);
                sd.insert("se_track_event", null, cv);
                // The row is committed only when endTransactionSafely ends the transaction in
                // finally; the preference writes below happen before that commit.
                sd.setTransactionSuccessful();
                if (event.trackEventName.equals("_appInstall")) {
                    // A stored install event is marked with install_insert true and install_state
                    // 201; the failure path below writes false and 101.
                    PreferenceCache.putBoolean("install_insert", true);
                    PreferenceCache.putInt("install_state", 201);
                    RecordLogHelper.logRecord(20004, "_appInstall event insert success", event, "SolarEngineSDK.SeDbManager", "insert()");
                }
            }
        } catch (Exception e) {
            if (event.trackEventName.equals("_appInstall")) {
                PreferenceCache.putBoolean("install_insert", false);
                PreferenceCache.putInt("install_state", 101);
            }
            // Every insert failure is recorded with code 20004, not just install failures.
            RecordLogHelper.logRecord(20004, e.toString(), event, "SolarEngineSDK.SeDbManager", "insert()");
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "insert event to db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
        // These seven built-in event names trigger an immediate report even when the insert
        // failed; every other name goes through the count-based threshold in rescheduleTimer.
        if (event.trackEventName.equals("_appEnd") || event.trackEventName.equals("_appStart") || event.trackEventName.equals("_appInstall") || event.trackEventName.equals("_appImp") || event.trackEventName.equals("_appLogin") || event.trackEventName.equals("_appPur") || event.trackEventName.equals("_appReg")) {
            EventDispatcher2.getInstance().reportImmediately();
        } else {
            rescheduleTimer();
        }
    }

    /**
     * Flushes stored events and restarts the report timer once enough track events are stored.
     */
    private void rescheduleTimer() {
        SdkConfig sdkConfig = SdkCore.getInstance().getSdkConfig();
        // Falls back to 30 when the config is missing or its value is zero or negative; for
        // example, a configured 50 is used as is, while 0 becomes 30.
        int autoPostEventsSize = EventJsonBuilder.isNotNull(sdkConfig) && sdkConfig.autoPostEventsSize > 0
                ? sdkConfig.autoPostEventsSize
                : 30;
        int eventSize = countTrackEvents();
        // Both conditions must hold: the install check must pass and the stored count must reach
        // the threshold, so with the default 30, a count of 29 does nothing and 30 flushes.
        if (RefreshInstallChecker.isRefreshInstall() && eventSize >= autoPostEventsSize) {
            EventReporter.getInstance().flushAsync(false);
            TimerTask oldTask = SdkCore.getInstance().getReportTimerTask();
            // The timer is replaced only when a task already exists; with no old task the flush
            // still happens but no new timer or task is created.
            if (EventJsonBuilder.isNotNull(oldTask)) {
                oldTask.cancel();
                Timer oldTimer = SdkCore.getInstance().getReportTimer();
                if (EventJsonBuilder.isNotNull(oldTimer)) {
                    // Cancelling and purging the old timer discards its scheduled tasks before the
                    // new timer and task are stored in SdkCore.
                    oldTimer.cancel();
                    oldTimer.purge();
                }
                Timer timer = new Timer();
                // The new task receives the new timer, and both are stored in SdkCore so the next
                // replacement can cancel them.
                ReportTimerTask newTask = new ReportTimerTask(timer);
                SdkCore.getInstance().setReportTimerTask(newTask);
                SdkCore.getInstance().setReportTimer(timer);
            }
        }
    }


    /**
     * Inserts one diagnostic record log.
     *
     * @param event record log to persist
     */
    public synchronized void insertRecordLog(EventRecord event) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // Same seven columns as insertTrackEvent, but written with bound execSQL arguments
            // into se_record_log.
            String insertSql = "insert into se_record_log(eventData,eventId,ts,state,tms,trackEventName,importanceLevel) values (?,?,?,?,?,?,?)";
            sd.execSQL(insertSql, new Object[]{event.eventData, event.eventId, event.ts, event.state, event.tms, event.trackEventName, event.importanceLevel});
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "insert recordlog to db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Inserts one shunt record.
     *
     * @param subjectId  subject id
     * @param groupId    group id
     * @param entityId   entity id
     * @param appKey value of the appkey column
     */
    public synchronized void insertShuntRecord(String subjectId, String groupId, String entityId, String appKey) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // No uniqueness check happens here; hasShuntRecord is the lookup that tells whether a
            // matching row already exists.
            String insertSql = "insert into se_shunt(subjectId,groupId,entityId,appkey) values (?,?,?,?)";
            sd.execSQL(insertSql, new Object[]{subjectId, groupId, entityId, appKey});
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "insert se shunt to db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    public synchronized boolean hasShuntRecord(String subjectId, String groupId, String entityId, String appKey) {
        Cursor cursor = null;
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return false;
            }
            sd.beginTransaction();
            // All four columns must match exactly for a row to count.
            cursor = sd.rawQuery("select count(*) from se_shunt where subjectId = ? and groupId = ? and entityId = ? and appkey = ?",
                    new String[]{subjectId, groupId, entityId, appKey});
            // Returning here skips setTransactionSuccessful, so the transaction is rolled back in
            // finally; since the query only reads, nothing is lost.
            if (EventJsonBuilder.isNotNull(cursor) && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            // Exceptions, including a null bind argument, also yield false, so callers cannot tell
            // a failure from a missing record.
            return false;
        } finally {
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sd);
        }
        return false;
    }

    /**
     * Inserts a remote config row, or updates it when a row with the same name exists.
     *
     * @param remoteConfig remote config to persist
     */
    public synchronized void saveRemoteConfig(RemoteConfig remoteConfig) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }

            sd.beginTransaction();

            // The name lookup and the insert or update below run inside one outer transaction.
            Cursor cursor = sd.rawQuery("select * from se_remote_config where name = ?",
                    new String[]{remoteConfig.name});
            if (EventJsonBuilder.isNotNull(cursor)) {
                cursor.moveToNext();
                // The row count alone decides between update and insert; the result of moveToNext
                // is not used.
                if (cursor.getCount() > 0) {
                    // updateRemoteConfig re-enters the monitor and opens a nested transaction on
                    // the same database, and its work is committed only when this outer
                    // transaction ends successfully.
                    updateRemoteConfig(remoteConfig);
                } else {
                    String sql = "insert into se_remote_config(name,type,value,source,data_status,tms,subject_name,subject_value,group_id,entity_id,status) values (?,?,?,?,?,?,?,?,?,?,?)";
                    // The insert stamps tms with the current time; the argument order must match
                    // the column list above.
                    sd.execSQL(sql, new Object[]{remoteConfig.name,
                            remoteConfig.type,
                            remoteConfig.value,
                            remoteConfig.source,
                            remoteConfig.dataStatus,
                            System.currentTimeMillis(),
                            remoteConfig.subjectName,
                            remoteConfig.subjectValue,
                            remoteConfig.groupId,
                            remoteConfig.entityId,
                            remoteConfig.status
                    });
                }
                cursor.close();
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "rcServerInsert", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "insert remote config to db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Updates an existing remote config row.
     *
     * @param remoteConfig remote config to update
     */
    public synchronized void updateRemoteConfig(RemoteConfig remoteConfig) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // Only value, source, data_status, tms, type and status change; subject_name,
            // subject_value, group_id and entity_id keep the values from the original insert.
            String sql = "update se_remote_config set value = ?,source = ?,data_status = ?,tms = ?,type = ?,status = ? where name = ?";
            sd.execSQL(sql, new Object[]{remoteConfig.value, remoteConfig.source,
                    remoteConfig.dataStatus,
                    System.currentTimeMillis(),
                    remoteConfig.type,
                    remoteConfig.status,
                    remoteConfig.name});
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "rcUpdateOne()", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "update remote config db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Removes uploaded track events from the database.
     *
     * @param events uploaded events to delete
     */
    @SuppressLint("Recycle")
    public synchronized void removeTrackEvents(List<EventRecord> events) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // One delete per event inside a single transaction, so the deletions are committed
            // together or rolled back together; ids with no matching row delete nothing.
            for (EventRecord record : events) {
                String whereClause = "eventId = ?";
                String[] whereArgs = new String[]{record.eventId};
                sd.delete("se_track_event", whereClause, whereArgs);
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "removeAll()", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "remove event from db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Removes uploaded record logs from the database.
     *
     * @param tmpRecordLogs uploaded record logs to delete
     */
    @SuppressLint("Recycle")
    public synchronized void removeRecordLogs(List<EventRecord> tmpRecordLogs) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            StringBuilder whereClause = new StringBuilder("eventId IN (");
            // One placeholder is added per log; for example, three logs give "eventId IN (?, ?,
            // ?)" with the three eventIds as arguments.
            String[] whereArgs = new String[tmpRecordLogs.size()];
            for (int i = 0; i < tmpRecordLogs.size(); i++) {
                whereArgs[i] = tmpRecordLogs.get(i).eventId;
                if (i > 0) {
                    whereClause.append(", ");
                }
                whereClause.append("?");
            }
            whereClause.append(")");
            sd.delete("se_record_log", whereClause.toString(), whereArgs);
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "remove  record log from db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Moves every track event in state 1 to the given state.
     *
     * @param state target track event state
     */
    public void updateAllTrackEventStates(int state) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // Only rows currently in state 1 are moved to the target state; rows in any other
            // state are left as they are.
            ContentValues cv = new ContentValues();
            cv.put("state", state);
            String where = "state = ?";
            String[] args = new String[]{String.valueOf(1)};
            sd.update("se_track_event", cv, where, args);
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "updateAll(int state)", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "update event db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Updates track event states for the supplied events.
     *
     * @param events uploaded events to update
     * @param state  target track event state
     */
    public synchronized void updateTrackEventStates(List<EventRecord> events, int state) {
        SQLiteDatabase sd = null;
        try {
            sd = dbHelper.getReadableDatabase();
            if (EventJsonBuilder.isNull(sd) || !sd.isOpen()) {
                return;
            }
            sd.beginTransaction();
            // Each event gets its own update by eventId, all inside one transaction.
            for (EventRecord record : events) {
                ContentValues cv = new ContentValues();
                cv.put("state", state);
                String where = "eventId = ?";
                String[] args = new String[]{record.eventId};
                sd.update("se_track_event", cv, where, args);
            }
            sd.setTransactionSuccessful();
            // Caller objects are updated only after setTransactionSuccessful returns; if an update
            // throws first, they keep their old state, matching the rolled-back rows.
            for (EventRecord e : events) {
                e.state = state;
            }
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20002, e.toString(), null, "SolarEngineSDK.SeDbManager",
                    "updateAll(List<EventInfo> needReportEvents, int state)", 0);
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SeDbManager", "update event db failed", e);
        } finally {
            endTransactionSafely(sd);
        }
    }

    /**
     * Ends a transaction only when it is still active.
     *
     * @param sd database
     */
    private void endTransactionSafely(SQLiteDatabase sd) {
        if (EventJsonBuilder.isNull(sd)) {
            return;
        }
        try {
            // Checking inTransaction makes the call a no-op when the method returned or failed
            // before beginTransaction, and any exception while ending is logged instead of thrown.
            if (sd.inTransaction()) {
                sd.endTransaction();
            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    /**
     * The holder class is loaded on first use of getInstance, and class initialization guarantees
     * INSTANCE is created once.
     */
    public static final class SingletonHolder {
        public static final EventDbManager INSTANCE = new EventDbManager();

        public static EventDbManager getInstance() {
            return INSTANCE;
        }
    }

}
