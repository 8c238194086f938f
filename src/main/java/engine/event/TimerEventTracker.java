/*
 * Builds the record for a timed event. It uses fixed event type 4, takes the name from the event,
 * and merges the presets with the caller's params. process composes the JSON, attaches it, marks
 * the event sent and logs it. Any exception while composing is logged and makes process return
 * null.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONObject;

public class TimerEventTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_TIMER_EVENT;

    private JSONObject composeProperties(TrackEvent event) {
        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());
            json.put("_event_type", 4);

            EventComposer.composeEventData(json, event);

            // The name comes from the event, so whatever name the caller gave the timer is sent as
            // is.
            json.put("_event_name", event.getEventName());

            JSONObject preset = EventUtil.buildProperties(event);
            JSONObject extra = EventUtil.mergeJson(preset, event.getParams(), false);
            // If the merged properties are empty, properties is stored as "" and the per-event
            // fields are skipped.
            if (EventJsonBuilder.isNull(extra)) {
                json.put("properties", "");
                return json;
            }

            EventUtil.putProperties(json, extra);
            EventUtil.putEventFields(json, event);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().error(e);
            return null;
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        // This reassigns the current name, so composeProperties reads the same value.
        event.setEventName(event.getEventName());

        JSONObject properties = composeProperties(event);
        if (EventJsonBuilder.isNull(properties)) {
            return null;
        }

        event.setJson(properties);
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventTimerEvent", event.getJson().toString());
        return event;
    }
}
