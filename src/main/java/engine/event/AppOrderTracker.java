/*
 * Turns an app-order TrackEvent into the JSON record the SDK sends. process first names the event
 * "_appOrder", then composeProperties writes the header fields, the shared event data and the
 * merged properties. process then attaches that JSON, marks the event sent and logs the record at
 * debug level. When composing yields a null result, process returns null and the event is not
 * attached or marked.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import app.util.RecordLogHelper;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONObject;

public final class AppOrderTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_APPLICATION_ORDER;

    private JSONObject composeProperties(TrackEvent event) {

        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());
            json.put("_event_type", 3);

            EventComposer.composeEventData(json, event);

            // The fixed name is written after composeEventData, so it replaces any _event_name
            // that call may have put, because JSONObject.put overwrites an existing key.
            json.put("_event_name", "_appOrder");

            JSONObject preset = EventUtil.buildProperties(event);
            // Preset properties are merged with the caller's params. If the merge is empty, the
            // early return sets properties to an empty string and skips putEventFields.
            JSONObject extra = EventUtil.mergeJson(preset, event.getParams(), false);
            if (EventJsonBuilder.isNull(extra)) {
                json.put("properties", "");
                return json;
            }
            EventUtil.putProperties(json, extra);
            EventUtil.putEventFields(json, event);
        } catch (Exception e) {

            // This catch does not return null, so an exception still hands back the json filled in
            // up to the failing step.
            RecordLogHelper.recordEvent(20001, e.toString(), event, "SolarEngineSDK.TrackerEventAppOrder",
                    "composeProperties()", 0);
            SdkCore.getInstance().getLogger().error(e);
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        // The name must be set before composing, since composeEventData and buildProperties
        // receive this same event.
        event.setEventName("_appOrder");

        JSONObject properties = composeProperties(event);
        if (EventJsonBuilder.isNull(properties)) {
            return null;
        }
        event.setJson(properties);
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventAppOrder", event.getJson().toString());

        return event;
    }
}
