/*
 * Turns on debug mode, tracks one custom event and polls the stub backend's debug path until a
 * body carrying that event arrives. It then checks the properties the SDK adds along the way. It
 * also checks that the event was neither written to the event database nor delivered as a normal
 * event.
 */
package app.settings.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.StubBackend;
import engine.config.SdkConfig;
import engine.core.EventDispatcher2;
import engine.event.EventType;
import engine.event.TrackEvent;
import event.store.EventDbManager;
import testsupport.SdkTestBase;

public class DebugReporterTest extends SdkTestBase {

    @Test
    public void debugModeSendsATrackedEventAtOnceAndDoesNotStoreIt() throws Exception {
        SdkConfig config = new SdkConfig();
        config.debugModel = true;
        startSdk(config);
        EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "debug_probe", null, null,
                new JSONObject().put("level", 3)));

        JSONObject event = null;
        long end = System.currentTimeMillis() + 20000;
        while (event == null && System.currentTimeMillis() < end) {
            for (String body : backend.received(StubBackend.DEBUG)) {
                // Each debug body is read as a JSON array, and only its first element is examined.
                JSONObject one = new JSONArray(body).getJSONObject(0);
                if ("debug_probe".equals(one.optString("_event_name"))) {
                    event = one;
                }
            }
            Thread.sleep(50);
        }
        // On timeout, the message lists the event names the debug path did receive.
        assertTrue(backend.eventNames(StubBackend.DEBUG).toString(), event != null);
        assertTrue(event.getJSONObject("properties").has("_si"));
        assertEquals(3, event.getJSONObject("custom_properties").getInt("level"));
        // The test never sets send_event_duration, so the SDK must have added it.
        assertTrue(event.getJSONObject("custom_properties").has("send_event_duration"));
        assertEquals(0, EventDbManager.getInstance().countTrackEvents());
        assertTrue(events("debug_probe").isEmpty());
    }
}
