package engine.event;

/**
 * How the dispatcher builds an event: the code EventBuilder picks the tracker by.
 */
public final class EventConfig {
    private final int builderConfig;

    public EventConfig(int builderConfig) {
        this.builderConfig = builderConfig;
    }

    public int getBuilderConfig() {
        return builderConfig;
    }
}
