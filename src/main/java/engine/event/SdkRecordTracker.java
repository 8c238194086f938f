/*
 * Produces the SDK's record-log entry with event type -1 and a fixed name. The header is filled
 * from RecordLogHelper app info, and the properties from device properties plus custom properties
 * taken from the event. process composes first, then attaches the JSON, sets the event name, marks
 * the event sent and logs it.
 */
package engine.event;

import app.util.EventUtil;
import app.util.RecordLogHelper;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's "sesdk_recordLog" entry from app info and device properties instead of
 * composeEventData and buildProperties.
 */
public final class SdkRecordTracker extends EventTracker {
    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_SDK_RECORD;

    private JSONObject composeProperties(TrackEvent event) {
        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", event.getTs());
            json.put("_event_id", event.getEventId());

            json.put("_event_type", -1);

            json.put("_event_name", "sesdk_recordLog");

            RecordLogHelper.addAppInfo(json);

            // Properties are built from a copy of the device properties, so putProperties gets the
            // copy rather than the object buildDeviceProperties returned.
            JSONObject device = RecordLogHelper.copyJson(RecordLogHelper.buildDeviceProperties(event));
            if (EventJsonBuilder.isNull(device)) {
                json.put("properties", "");
                return json;
            }
            EventUtil.putProperties(json, device);
            // Custom properties are added only when device properties were non-empty, because the
            // empty case returned above.
            RecordLogHelper.putCustomProperties(json, event);
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().error(e);
            return null;
        }
        return json;
    }

    @Override
    public TrackEvent process(TrackEvent event) {

        JSONObject jsonObject = composeProperties(event);

        if (EventJsonBuilder.isNull(jsonObject)) {
            return null;
        }
        event.setJson(jsonObject);

        // The name is set only after composing, so buildDeviceProperties and putCustomProperties
        // see whatever name the event already had.
        event.setEventName("sesdk_recordLog");
        EventUtil.markEventSent(event);

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.TrackerEventSDKRecord", event.getJson().toString());

        return event;
    }


}
