/*
 * Builds the "_appViewScreen" record. Its event type depends on where the event came from, and its
 * properties are the presets merged with params. process names the event, composes it, attaches
 * the JSON, marks it sent and logs it. A JSONException makes both methods return null; unlike the
 * order tracker, no RecordLogHelper entry is made.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppViewScreenTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN;

    private JSONObject composeProperties(TrackEvent event) {
        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());
            // Source 1 maps to event type 3, and any other source maps to 2. For example,
            // getSource() returning 0 or 5 produces _event_type 2.
            if (event.getSource() == 1) {
                json.put("_event_type", 3);
            } else {
                json.put("_event_type", 2);
            }

            EventComposer.composeEventData(json, event);

            json.put("_event_name", "_appViewScreen");

            JSONObject preset = EventUtil.buildProperties(event);
            JSONObject extra = EventUtil.mergeJson(preset, event.getParams(), false);
            // An empty merge stores properties as "" and returns before putEventFields.
            if (EventJsonBuilder.isNull(extra)) {
                json.put("properties", "");
                return json;
            }
            EventUtil.putProperties(json, extra);
            EventUtil.putEventFields(json, event);
        } catch (JSONException e) {
            // Only the logger sees this failure. The null return makes process drop the event.
            SdkCore.getInstance().getLogger().error(e);
            return null;
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        event.setEventName("_appViewScreen");
        JSONObject jsonObject = composeProperties(event);
        if (EventJsonBuilder.isNull(jsonObject)) {
            return null;
        }
        event.setJson(jsonObject);
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventAppViewScreen", event.getJson().toString());

        return event;
    }
}
