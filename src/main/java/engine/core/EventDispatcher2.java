package engine.core;

import app.settings.report.EventReporter;
import engine.event.TrackEvent;

/**
 * What callers dispatch through: one EventDispatcher and its handler thread, the enabled flag,
 * and the flushes of the EventReporter.
 */
public final class EventDispatcher2 {

    private static final EventDispatcher2 INSTANCE = new EventDispatcher2();

    /**
     * While false nothing is dispatched and account ids are not persisted.
     */
    public volatile boolean enabled = true;
    private EventDispatcher dispatcher;

    private EventDispatcher2() {
    }

    public static EventDispatcher2 getInstance() {
        return INSTANCE;
    }

    /**
     * Created on first use under the lock, so concurrent first calls share one dispatcher and one
     * handler thread.
     */
    private synchronized EventDispatcher dispatcher() {
        if (dispatcher == null) {
            dispatcher = new EventDispatcher();
        }
        return dispatcher;
    }

    /**
     * Builds the event through its tracker on the dispatcher thread, then hands it to the sink.
     */
    public void dispatch(TrackEvent event) {
        if (enabled) {
            dispatcher().dispatch(event);
        }
    }

    public void track(TrackEvent event) {
        dispatch(event);
    }

    public void postEvent(TrackEvent event) {
        dispatch(event);
    }

    /**
     * Hands an event that is already composed straight to the sink.
     */
    public void dispatchTrackEvent(TrackEvent event) {
        if (enabled && event != null) {
            // Skips the tracker step that dispatch runs; a null event is dropped here.
            dispatcher().handler.obtainMessage(1, event).sendToTarget();
        }
    }

    /**
     * Passes false, unlike InstallReportTask, which flushes with true.
     */
    public void flush() {
        EventReporter.getInstance().flushAsync(false);
    }

    public void reportImmediately() {
        flush();
    }
}
