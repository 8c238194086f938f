/*
 * Chooses a tracker once, when the builder is created, by matching the given code against the
 * EventType codes; build then hands each event to that tracker's process. An unknown code, or a
 * type with no tracker, leaves tracker null, and build then returns null for every event. A null
 * event also yields null.
 */
package engine.event;

/**
 * Picks the tracker of an event type's code and composes the event through it. A cached build
 * (the app-end data kept for the next session) is not marked as sent.
 */
public final class EventBuilder {

    private final EventTracker tracker;
    private final boolean cached;

    public EventBuilder(int code) {
        this(code, false);
    }

    public EventBuilder(int code, boolean cached) {
        this.tracker = trackerFor(code);
        this.cached = cached;
    }

    public TrackEvent build(TrackEvent event) {
        if (event == null || tracker == null) {
            return null;
        }
        // Only sets the flag: a builder created with cached false leaves an event that is already
        // marked cached as it is.
        if (cached) {
            event.setCached(true);
        }
        return tracker.process(event);
    }

    private static EventTracker trackerFor(int code) {
        // A linear scan over the constants. The codes are distinct, so at most one matches; for
        // example, code 3 finds TRACK_EVENT_TYPE_APPLICATION_QUIT and returns a new
        // AppQuitTracker.
        for (EventType type : EventType.values()) {
            if (type.getCode() != code) {
                continue;
            }
            switch (type) {
                case TRACK_EVENT_TYPE_APPLICATION_START:
                    return new AppStartTracker();
                case TRACK_EVENT_TYPE_APPLICATION_INSTALL:
                    return new AppInstallTracker();
                case TRACK_EVENT_TYPE_APPLICATION_QUIT:
                    return new AppQuitTracker();
                case TRACK_EVENT_TYPE_APPLICATION_PURCHASE:
                    return new AppPurchaseTracker();
                case TRACK_EVENT_TYPE_APPLICATION_ORDER:
                    return new AppOrderTracker();
                case TRACK_EVENT_TYPE_APPLICATION_REGISTER:
                    return new AppRegisterTracker();
                case TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN:
                    return new AppViewScreenTracker();
                case TRACK_EVENT_TYPE_APPLICATION_CLICK:
                    return new ApplicationClickTracker();
                case TRACK_EVENT_TYPE_APP_RE_ENGAGEMENT:
                    return new AppReEngagementTracker();
                case TRACK_EVENT_TYPE_DELETE:
                    return new DeleteTracker();
                case TRACK_EVENT_TYPE_SDK_RECORD:
                    return new SdkRecordTracker();
                case TRACK_EVENT_TYPE_USER_SET:
                    return new UserSetTracker();
                case TRACK_EVENT_TYPE_APPLICATION_START_SINGLE:
                    return new StartSingleTracker();
                case TRACK_EVENT_TYPE_CUSTOM_EVENT:
                    return new CustomEventTracker();
                case TRACK_EVENT_TYPE_TIMER_EVENT:
                    return new TimerEventTracker();
                // The login, impression, ad click and attribution types (codes 7 to 10) land here
                // and get no tracker.
                default:
                    return null;
            }
        }
        // Reached for a code that no constant has, such as 0 or 20.
        return null;
    }
}
