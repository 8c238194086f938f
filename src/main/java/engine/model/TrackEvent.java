package engine.model;

import org.json.JSONObject;

/**
 * This class is used to define the trace event model.
 */
public class TrackEvent {

    /**
     * The type of the event.
     */
    public String eventType;

    /**
     * The name of the event.
     */
    public String eventName;

    /**
     * The properties of the event. It is a JSONObject that contains key-value pairs of properties.
     */
    public JSONObject properties;

    /**
     * Get the name of the event.
     *
     * @return The name of the event.
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Get the properties of the event.
     *
     * @return The properties of the event.
     */
    public JSONObject getProperties() {
        return properties;
    }

    /**
     * Get the type of the event.
     *
     * @return The type of the event.
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * Set the name of the event.
     *
     * @param eventName The name of the event.
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Set the properties of the event.
     *
     * @param properties The properties of the event.
     */
    public void setProperties(JSONObject properties) {
        // The object is kept by reference. Later edits by the caller change this event's
        // properties.
        this.properties = properties;
    }

    /**
     * Set the type of the event.
     *
     * @param eventType The type of the event.
     */
    public void setEventType(String eventType) {
        // Subclasses call this from their constructors to fix their type. CustomEvent and
        // DefaultEvent leave it null unless it is set.
        this.eventType = eventType;
    }
}
