/*
 * Checks that stored user properties and account ids are added to every tracked event.
 * PropertyStore values join "custom_properties", and AccountInfo ids and channel join the top
 * level and "properties". Ids set in one start must still be there after a second start() on the
 * same app, until reset() clears them. Each call to track() waits for the event to reach the
 * backend.
 */
package engine.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

import engine.config.SdkConfig;
import engine.core.EventDispatcher2;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import testsupport.SdkTestBase;

public class PropertyStoreTest extends SdkTestBase {

    private void start() throws Exception {
        SdkConfig config = new SdkConfig();
        // Sets a batch size of 1; the tests depend on each event arriving without a call to flush.
        config.autoPostEventsSize = 1;
        startSdk(config);
        awaitEvent("_appStart");
    }

    private JSONObject track(String name, JSONObject custom) throws Exception {
        EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, name, null, null, custom));
        return awaitEvent(name);
    }

    @Test
    public void userPropertiesJoinEveryEventUntilRemoved() throws Exception {
        start();
        PropertyStore store = new PropertyStore(app);
        store.putString("tier", "gold");
        store.putInt("level", 3);
        // The event's own "level" of 7 wins over the stored 3, while the stored "tier" is added.
        JSONObject custom = track("first", new JSONObject().put("level", 7)).getJSONObject("custom_properties");
        assertEquals("gold", custom.getString("tier"));
        assertEquals(7, custom.getInt("level"));

        store.remove("tier");
        custom = track("second", null).getJSONObject("custom_properties");
        // After remove, "tier" is gone, but the stored "level" of 3 appears because this event
        // brings no value of its own.
        assertFalse(custom.has("tier"));
        assertEquals(3, custom.getInt("level"));
        store.clear();
        // A fresh PropertyStore on the same app reads back nothing, so clear() reached the stored
        // data and not only this instance.
        assertEquals(0, new PropertyStore(app).userProperties.length());
    }

    @Test
    public void accountIdsReachEventsAcrossRestartUntilReset() throws Exception {
        start();
        JSONObject event = track("anonymous", null);
        // Before any account is set, the distinct id and the visitor id are equal.
        assertEquals(event.getString("_distinct_id"), event.getString("_visitor_id"));
        SdkCore.getInstance().getAccountInfo().setAccountId("acc-1");
        SdkCore.getInstance().getAccountInfo().setVisitorId("vis-1");

        // A second start on the same app acts as a restart; the ids set above must outlive it.
        start();
        AccountInfo account = SdkCore.getInstance().getAccountInfo();
        account.setChannel("store-x");
        event = track("known", null);
        assertEquals("acc-1", event.getString("_account_id"));
        assertEquals("vis-1", event.getString("_visitor_id"));
        assertEquals("store-x", event.getJSONObject("properties").getString("_channel"));

        account.reset();
        // After reset, "_account_id" is present but empty.
        assertEquals("", track("after_reset", null).getString("_account_id"));
    }
}
