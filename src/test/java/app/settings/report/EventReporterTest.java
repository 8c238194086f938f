/*
 * Exercises the event reporter through the event database. Tracked events become rows in
 * se_track_event, and flushes move them through states that the tests read with a raw query: 0
 * while stored and unsent, and 3 after a failed upload. startAndSettle waits until the start-up
 * events have left the table, so later row counts see only the test's own events.
 */
package app.settings.report;

import static engine.event.TrackEventTest.rows;
import static engine.event.TrackEventTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

import app.util.HmacUtils;
import app.util.PreferenceCache;
import backend.StubBackend;
import engine.config.SdkConfig;
import engine.core.EventDispatcher2;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import event.store.EventDbManager;
import testsupport.SdkTestBase;

public class EventReporterTest extends SdkTestBase {

    private static void track(String name) {
        EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, name, null, null, null));
    }

    /**
     * Returns the state of the first row with that event name, or -1 when there is no such row.
     */
    private static int state(String name) {
        try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase()
                .rawQuery("select state from se_track_event where trackEventName = ?", new String[]{name})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private void startAndSettle(SdkConfig config) throws Exception {
        startSdk(config);
        awaitEvent("_appStart");
        // rows(null) counts all rows; zero means the start-up upload has finished.
        until(() -> rows(null) == 0);
        settle();
    }

    @Test
    public void failedUploadLeavesRowsInState3AndALaterFlushResendsThem() throws Exception {
        startAndSettle(new SdkConfig());
        // an answer that is not JSON is a failed upload too
        backend.setRawAnswer(StubBackend.EVENTS, "<html>busy</html>");
        track("unread");
        until(() -> rows("unread") == 1);
        EventDispatcher2.getInstance().flush();
        until(() -> state("unread") == 3);
        // With the backend stopped, the second flush fails at the connection rather than on the
        // answer.
        backend.stop();
        track("retry_me");
        until(() -> rows("retry_me") == 1);
        EventDispatcher2.getInstance().flush();
        until(() -> state("retry_me") == 3);

        // The new stub has a new URL, so the SDK's network config must be repointed before the
        // retry flush can reach it.
        backend = StubBackend.start("{}");
        SdkCore.getInstance().getNetworkConfig().serverUrl = backend.url();
        // A single flush sends both rows left in state 3, which shows that failed rows are picked
        // up again.
        EventDispatcher2.getInstance().flush();
        awaitEvent("retry_me");
        awaitEvent("unread");
        until(() -> rows(null) == 0);
    }

    @Test
    public void signaturesTellNonAsciiValuesApart() {
        // Two values that differ only in one non-ASCII letter must give different HMAC-MD5
        // digests.
        assertNotEquals(HmacUtils.hmacMd5Hex("_visitor_id=é", "k"), HmacUtils.hmacMd5Hex("_visitor_id=ü", "k"));
    }

    @Test
    public void storedCountReachingAutoPostEventsSizeFlushes() throws Exception {
        SdkConfig config = new SdkConfig();
        config.autoPostEventsSize = 3;
        config.paused = true; // no report-timer flushes, also from earlier starts
        startAndSettle(config);
        // Two stored events stay below the threshold of 3, so nothing is sent yet.
        track("c1");
        track("c2");
        until(() -> rows(null) == 2);
        settle();
        // a flush would have marked them 1 (sending) or removed them
        assertEquals(0, state("c1"));
        assertEquals(0, state("c2"));
        assertTrue(events("c1").isEmpty());
        // The third stored event reaches autoPostEventsSize and flushes all three without any
        // timer.
        track("c3");
        until(() -> events("c1").size() + events("c2").size() + events("c3").size() == 3);
        until(() -> rows(null) == 0);
    }

    @Test
    public void unusableStoreReportsEachEventDirectlyWhileABatchFlushRuns() throws Exception {
        // A directory at the database path makes the store unusable, so the SDK has to send
        // without it.
        assertTrue(app.getDatabasePath("se_sdk.db").mkdirs());
        startSdk(new SdkConfig());
        awaitEvent("_appStart");
        // holds the reporter as a batch flush does while it waits for the store
        synchronized (EventReporter.getInstance()) {
            track("no_store");
            // The event arrives while this thread holds the reporter's lock, so direct reporting
            // does not wait for that lock.
            awaitEvent("no_store");
        }
        // Afterwards the SDK reports that it bypasses the database and has recorded install_send.
        until(() -> SdkCore.getInstance().isDatabaseBypassed() && PreferenceCache.getBooleanOrDefault("install_send", false));
    }
}
