/*
 * Produces the "_appReEngagement" record in the same shape as the other application events: event
 * type 3, shared event data, and preset properties merged with params. process names the event,
 * composes the JSON, attaches it and marks it sent. An exception while composing is recorded
 * through RecordLogHelper and the error logger.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import app.util.RecordLogHelper;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONObject;

public class AppReEngagementTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_APP_RE_ENGAGEMENT;

    private JSONObject composeProperties(TrackEvent event) {

        JSONObject json = new JSONObject();
        try {

            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());
            json.put("_event_type", 3);

            EventComposer.composeEventData(json, event);

            // Placed after composeEventData, so this literal wins over any name key that call may
            // have written.
            json.put("_event_name", "_appReEngagement");

            JSONObject preset = EventUtil.buildProperties(event);
            JSONObject extra = EventUtil.mergeJson(preset, event.getParams(), false);
            if (EventJsonBuilder.isNull(extra)) {
                json.put("properties", "");
                return json;
            }
            EventUtil.putProperties(json, extra);
            EventUtil.putEventFields(json, event);
        } catch (Exception e) {
            RecordLogHelper.recordEvent(20001, e.toString(), event, "SolarEngineSDK.TrackerEventAppReEngagement",
                    "composeProperties()", 0);
            // There is no return in this catch, so after a failure the partly filled json is still
            // returned and attached by process.
            SdkCore.getInstance().getLogger().error(e);
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        // The name is set before composing because composeEventData and buildProperties both
        // receive this event.
        event.setEventName("_appReEngagement");
        JSONObject properties = composeProperties(event);
        if (EventJsonBuilder.isNull(properties)) {
            return null;
        }
        event.setJson(properties);
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventAppReEngagement",
                event.getJson().toString());

        return event;
    }
}
