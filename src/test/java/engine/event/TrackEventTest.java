/*
 * Checks that events tracked through EventDispatcher2 reach the backend with the expected fields,
 * using the SQLite table se_track_event as the queue that holds events until they are sent. Each
 * test starts the SDK and waits for "_appStart", so later waits are not confused with startup
 * traffic. It then tracks events, watches rows appear in or leave the table with rows(), and reads
 * what arrived through events() or awaitEvent(). The static helpers rows() and until() are shared
 * with other tests, which import them.
 */
package engine.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import app.util.PreferenceCache;
import engine.check.TimestampRecorder;
import engine.config.SdkConfig;
import engine.core.EventDispatcher2;
import event.store.EventDbManager;
import testsupport.SdkTestBase;

public class TrackEventTest extends SdkTestBase {

    /** Stored rows of that event name, or of every name for null. */
    public static int rows(String name) {
        // The where clause and its argument are added only for a non-null name, so the placeholder
        // and the argument array are present or absent together; count(*) always yields exactly
        // one row, so moveToFirst never lands on an empty cursor.
        try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase().rawQuery(
                "select count(*) from se_track_event" + (name == null ? "" : " where trackEventName = ?"),
                name == null ? null : new String[]{name})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Re-checks the condition every 50 ms until it holds, giving up with an AssertionError after
     * about 20 s as read from System.currentTimeMillis; an exception thrown by the condition goes
     * straight to the caller.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Passes null for the TrackEvent's third argument; the tests expect params under "properties"
     * and custom under "custom_properties" in the received event.
     */
    static void track(EventType type, String name, JSONObject params, JSONObject custom) {
        EventDispatcher2.getInstance().track(new TrackEvent(type, name, null, params, custom));
    }

    @Test
    public void customAndPurchaseArriveSignedAndLeaveTheStore() throws Exception {
        startSdk(new SdkConfig());
        awaitEvent("_appStart");
        track(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "level_up", null, new JSONObject().put("level", 3));
        // The purchase is tracked with an empty name, yet the test waits for it under "_appPur".
        track(EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE, "", new JSONObject().put("_pay_amount", 9.5)
                .put("_currency_type", "USD").put("_order_id", "o1"), null);

        JSONObject custom = awaitEvent("level_up");
        JSONObject purchase = awaitEvent("_appPur");
        // The received _event_type is expected to be 4 for the custom event and 3 for the
        // purchase.
        assertEquals(4, custom.getInt("_event_type"));
        assertEquals(3, custom.getJSONObject("custom_properties").getInt("level"));
        assertEquals(3, purchase.getInt("_event_type"));
        assertEquals("o1", purchase.getJSONObject("properties").getString("_order_id"));
        assertEquals(9.5, purchase.getJSONObject("properties").getDouble("_pay_amount"), 0);
        for (JSONObject e : new JSONObject[]{custom, purchase}) {
            assertFalse(e.getJSONObject("properties").getString("_si").isEmpty());
            assertTrue(e.getJSONObject("custom_properties").has("send_event_duration"));
        }
        // Both rows are deleted once they are delivered, so the store returns to zero for these
        // names.
        until(() -> rows("level_up") + rows("_appPur") == 0);
        // A delivered install leaves these preference values behind.
        assertEquals(202, PreferenceCache.getIntOrDefault("install_state", 0));
        assertTrue(PreferenceCache.getBooleanOrDefault("install_send", false));
    }

    @Test
    public void firstTimeIsTrueOncePerEventName() throws Exception {
        startSdk(new SdkConfig());
        awaitEvent("_appStart");
        track(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "open_shop", null, null);
        track(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "open_shop", null, null);
        track(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "open_bag", null, null);
        // Waits for all three rows to be stored first, so the flush sends every one of them.
        until(() -> rows("open_shop") == 2 && rows("open_bag") == 1);
        EventDispatcher2.getInstance().flush();
        until(() -> events("open_shop").size() == 2 && events("open_bag").size() == 1);
        List<JSONObject> shop = events("open_shop");
        // Sorting by _ts puts the earlier "open_shop" first whatever order the batches arrive in;
        // List.sort is stable, so equal timestamps keep their arrival order.
        shop.sort((a, b) -> Long.compare(a.optLong("_ts"), b.optLong("_ts")));
        assertTrue(shop.get(0).getJSONObject("properties").getBoolean("_is_first_time"));
        assertFalse(shop.get(1).getJSONObject("properties").getBoolean("_is_first_time"));
        assertTrue(events("open_bag").get(0).getJSONObject("properties").getBoolean("_is_first_time"));
    }

    @Test
    public void timerEventCarriesDurationSinceRecordTimestamp() throws Exception {
        startSdk(new SdkConfig());
        awaitEvent("_appStart");
        TimestampRecorder.recordTimestamp("watch_video");
        // Moves Robolectric's clock forward by 1500 ms between recording the timestamp and
        // tracking, so the expected _duration is exactly 1500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        track(EventType.TRACK_EVENT_TYPE_TIMER_EVENT, "watch_video", null, null);
        until(() -> rows("watch_video") == 1);
        EventDispatcher2.getInstance().flush();
        until(() -> !events("watch_video").isEmpty());
        assertEquals(1500, events("watch_video").get(0).getJSONObject("properties").getLong("_duration"));
    }
}
