/*
 * Passes start-single events through unchanged, attaching no JSON and never marking them sent.
 */
package engine.event;

public final class StartSingleTracker extends EventTracker {

    public static final EventType eventType = EventType.TRACK_EVENT_TYPE_APPLICATION_START_SINGLE;

    @Override
    public TrackEvent process(TrackEvent event) {
        return event;
    }
}
