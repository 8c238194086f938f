package engine.event;

/**
 * How the dispatcher builds an event: the code EventBuilder picks the tracker by.
 */
public final class EventConfig {
    private final int eventTypeCode;

    /**
     * No range check; a code that matches no EventType builds nothing.
     */
    public EventConfig(int eventTypeCode) {
        this.eventTypeCode = eventTypeCode;
    }

    public int getEventTypeCode() {
        return eventTypeCode;
    }
}
