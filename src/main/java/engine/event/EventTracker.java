package engine.event;

/**
 * Composes one event type's JSON onto the event; returns null when it cannot be composed.
 */
public abstract class EventTracker {
    /**
     * The shown implementations set the event's JSON and return the same event.
     */
    public abstract TrackEvent process(TrackEvent event);
}
