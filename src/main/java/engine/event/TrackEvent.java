package engine.event;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import engine.core.DataCollectionManager;
import engine.core.SdkCore;

/**
 * One event on its way through the dispatcher: the type and name, the caller's params and custom
 * properties, and, once its tracker ran, the composed event JSON.
 */
public class TrackEvent {

    private EventType eventType;
    private String eventName;
    private Object eventInfo;
    private JSONObject params;
    private JSONObject customProperties;
    private boolean cached;
    private JSONObject json;
    /**
     * A new random id and a construction-time timestamp per instance. trackTime starts equal to ts
     * and stays so unless setTrackTime is called.
     */
    private String eventId = UUID.randomUUID().toString();
    private long ts = System.currentTimeMillis();
    private long trackTime = ts;
    private String uuid;
    private long duration;
    private int logCount;
    private int source;
    private String firstEventCheckId;

    /**
     * Leaves every field unset but the id and times; getConfig then returns null.
     */
    public TrackEvent() {
    }

    public TrackEvent(EventType eventType, String eventName, Object eventInfo, JSONObject params, JSONObject customProperties) {
        this(eventType, eventName, eventInfo, params, customProperties, false);
    }

    /**
     * @param cached true for an event composed ahead of time and kept (the app-end data), which
     *               is not marked as sent when composed
     */
    public TrackEvent(EventType eventType, String eventName, Object eventInfo, JSONObject params, JSONObject customProperties, boolean cached) {
        this.eventType = eventType;
        // A null or empty name takes the type's name, so eventType must not be null in that case.
        this.eventName = eventName == null || eventName.isEmpty() ? eventType.getName() : eventName;
        this.eventInfo = eventInfo;
        this.params = params;
        this.customProperties = customProperties;
        this.cached = cached;
        // uuid and the daily log index are read when the event is built, not when it is sent.
        this.uuid = SdkCore.getInstance().getExtendedProperties().getUuid();
        this.logCount = DataCollectionManager.getInstance().getDailyLogIndex(eventType);
    }

    /**
     * The event a dispatcher message carries, or null.
     */
    public static TrackEvent from(Object obj) {
        return obj instanceof TrackEvent ? (TrackEvent) obj : null;
    }

    public EventConfig getConfig() {
        // A new EventConfig on each call.
        return eventType == null ? null : new EventConfig(eventType.getCode());
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public JSONObject getParams() {
        return params;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }

    /**
     * The ad-impression info handed as the third constructor argument.
     */
    public JSONObject getEventInfo() {
        // Info of any other type reads as null.
        return eventInfo instanceof JSONObject ? (JSONObject) eventInfo : null;
    }

    /**
     * For a user-set event the name is the set type and the params are the properties.
     */
    public String getUserSetType() {
        return eventName;
    }

    public JSONObject getUserSetProperties() {
        return params;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Stores the composed event JSON.
     */
    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Values found in the composed JSON override the constructor-time id, ts and name. A missing
     * key keeps the current value. trackTime is not touched.
     */
    public void setTrackEventData(JSONObject json) {
        setJson(json);
        if (json != null) {
            eventId = json.optString("_event_id", eventId);
            ts = json.optLong("_ts", ts);
            eventName = json.optString("_event_name", eventName);
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public String getEventId() {
        return eventId;
    }

    public long getTs() {
        return ts;
    }

    public long getTimestamp() {
        return ts;
    }

    public long getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(long trackTime) {
        this.trackTime = trackTime;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getLogCount() {
        return logCount;
    }

    public int getSource() {
        return source;
    }

    public String getFirstEventCheckId() {
        return firstEventCheckId;
    }

    /**
     * The kept form that AppEndTracker reads back: the composed event, its track time and uuid.
     */
    @Override
    public String toString() {
        // org.json drops a key put with a null value, so a missing json or uuid is simply absent
        // here.
        JSONObject kept = new JSONObject();
        try {
            kept.put("trackEventData", json);
            kept.put("trackTime", trackTime);
            kept.put("uuid", uuid);
        } catch (JSONException e) {
            // The kept form is empty when composing it fails.
            return "";
        }
        return kept.toString();
    }
}
