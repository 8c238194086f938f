/*
 * Builds a user-property update record typed "userset". It carries the timestamp, the userset
 * type, the shared event data and the event's userset properties. process composes the JSON and
 * attaches it. Any exception while composing is logged and yields null, so the event is dropped.
 */
package engine.event;

import app.util.EventComposer;
import app.util.EventUtil;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONObject;

/**
 * Builds a "userset" record with no event id or name; process attaches it but never calls
 * markEventSent.
 */
public final class UserSetTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_USER_SET;

    private JSONObject composeProperties(TrackEvent event) {

        JSONObject json = new JSONObject();

        try {
            json.put("_type", "userset");
            json.put("_ts", event.getTs());
            // The kind of user-property operation comes from the event rather than a fixed value.
            json.put("_userset_type", event.getUserSetType());

            EventComposer.composeEventData(json, event);

            JSONObject properties = event.getUserSetProperties();
            // Instead of putProperties, the event's userset properties are passed to
            // addLimitStates along with the record.
            EventUtil.addLimitStates(json, properties);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().error(e);
            return null;
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        // No setEventName call happens here, so the event keeps whatever name it already had.
        JSONObject properties = composeProperties(event);
        if (EventJsonBuilder.isNull(properties)) {
            return null;
        }
        event.setJson(properties);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventUserSetEvent", event.getJson().toString());

        return event;
    }
}
