/*
 * Builds the "_appPur" purchase record: header fields with event type 3, the shared event data,
 * then preset properties merged with the caller's params. process sets the event name before
 * composing so the helpers see it. It then attaches the JSON, marks the event sent and logs it. A
 * failure while composing makes process return null.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import app.util.RecordLogHelper;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONObject;

public class AppPurchaseTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE;

    private JSONObject composeProperties(TrackEvent event) {

        JSONObject json = new JSONObject();
        try {

            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());
            json.put("_event_type", 3);

            EventComposer.composeEventData(json, event);

            json.put("_event_name", "_appPur");

            JSONObject preset = EventUtil.buildProperties(event);
            // An empty merge stores properties as "" and returns early, so putEventFields never
            // runs for that record.
            JSONObject extra = EventUtil.mergeJson(preset, event.getParams(), false);
            if (EventJsonBuilder.isNull(extra)) {
                json.put("properties", "");
                return json;
            }
            EventUtil.putProperties(json, extra);
            EventUtil.putEventFields(json, event);
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20001, e.toString(), event, "SolarEngineSDK.TrackerEventAppPurchase",
                    "composeProperties()", 0);
            SdkCore.getInstance().getLogger().error(e);
            // Returning null here makes process drop the event instead of attaching a half-built
            // record.
            return null;
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        event.setEventName("_appPur");

        JSONObject properties = composeProperties(event);
        if (EventJsonBuilder.isNull(properties)) {
            return null;
        }

        event.setJson(properties);
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventAppPurchase", event.getJson().toString());

        return event;
    }
}
