/*
 * Builds the "_appReg" registration record: it writes the header fields with event type 3, the
 * shared event data, and preset properties merged with the caller's params. process must set the
 * name before composing, then it attaches the JSON, marks the event sent and logs it. Composing
 * errors are recorded, but the partly built JSON is still returned.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import app.util.RecordLogHelper;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONObject;

public final class AppRegisterTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER;

    private JSONObject composeProperties(TrackEvent event) {

        JSONObject json = new JSONObject();
        try {

            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());
            json.put("_event_type", 3);

            EventComposer.composeEventData(json, event);

            json.put("_event_name", "_appReg");

            JSONObject preset = EventUtil.buildProperties(event);
            // With the mergeJson flag false, params are combined with the presets. An empty result
            // leaves properties as "" and skips putEventFields.
            JSONObject extra = EventUtil.mergeJson(preset, event.getParams(), false);
            if (EventJsonBuilder.isNull(extra)) {
                json.put("properties", "");
                return json;
            }
            EventUtil.putProperties(json, extra);
            EventUtil.putEventFields(json, event);
        } catch (Exception e) {

            // Execution continues to return json after this, so a failure midway still yields a
            // record with whatever keys were set before it.
            RecordLogHelper.recordEvent(20001, e.toString(), event, "SolarEngineSDK.TrackerEventAppRegister",
                    "composeProperties()", 0);
            SdkCore.getInstance().getLogger().error(e);
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {


        // This must come first: the composing helpers read from this same event.
        event.setEventName("_appReg");

        JSONObject properties = composeProperties(event);
        if (EventJsonBuilder.isNull(properties)) {
            return null;
        }
        event.setJson(properties);
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventAppRegister",
                event.getJson().toString());

        return event;
    }
}
