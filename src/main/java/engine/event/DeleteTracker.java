/*
 * Builds the "_delete" record with event type -1, the shared event data and only the preset
 * properties; params are not merged. process names the event, composes the JSON, attaches it,
 * marks it sent and logs it. A JSONException while composing yields null, and process then returns
 * null.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTracker extends EventTracker{

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_DELETE;

    private JSONObject composeProperties(TrackEvent event) {

        JSONObject json = new JSONObject();
        try {

            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());
            json.put("_event_type", -1);

            EventComposer.composeEventData(json, event);

            json.put("_event_name", "_delete");

            JSONObject preset = EventUtil.buildProperties(event);

            // If the presets are empty, properties becomes "" and putEventFields is skipped.
            if (EventJsonBuilder.isNull(preset)) {
                json.put("properties", "");
                return json;
            }
            EventUtil.putProperties(json, preset);
            EventUtil.putEventFields(json, event);
        } catch (JSONException e) {
            // Only JSONException is handled. Other exceptions from the helpers leave process
            // uncaught.
            SdkCore.getInstance().getLogger().error(e);
            return null;
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        event.setEventName("_delete");

        JSONObject properties = composeProperties(event);
        if (EventJsonBuilder.isNull(properties)) {
            return null;
        }

        event.setJson(properties);
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventDelete", event.getJson().toString());
        return event;
    }
}
