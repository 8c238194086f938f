/*
 * Builds the "_appStart" record. It differs from the order and purchase trackers in two ways: it
 * uses event type 1, and it sends only the preset properties, with the caller's params never
 * merged in. process names the event, composes the JSON, attaches it, marks it sent and logs it.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import app.util.RecordLogHelper;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStartTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_APPLICATION_START;

    private JSONObject composeProperties(TrackEvent event) {

        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());
            json.put("_event_type", 1);

            EventComposer.composeEventData(json, event);

            json.put("_event_name", "_appStart");

            JSONObject preset = EventUtil.buildProperties(event);
            // Only the presets are checked here. If they are empty, properties becomes "" and
            // putEventFields is skipped.
            if (EventJsonBuilder.isNull(preset)) {
                json.put("properties", "");
                return json;
            }
            EventUtil.putProperties(json, preset);
            EventUtil.putEventFields(json, event);
        } catch (JSONException e) {

            RecordLogHelper.recordEvent(20001, e.toString(), event, "SolarEngineSDK.TrackerEventAppStart",
                    "composeProperties()", 0);
            SdkCore.getInstance().getLogger().error(e);
            // A JSON failure returns null, which process turns into a dropped event.
            return null;
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        event.setEventName("_appStart");

        JSONObject properties = composeProperties(event);
        if (EventJsonBuilder.isNull(properties)) {
            return null;
        }
        event.setJson(properties);
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventAppStart", event.getJson().toString());

        return event;
    }
}
