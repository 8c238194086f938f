package sink;

import org.json.JSONObject;

import app.settings.report.DebugReporter;
import app.settings.report.RecordLogService;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import event.store.EventDbManager;
import event.store.EventRecord;

/**
 * The dispatcher's last step: a composed event becomes an EventRecord and is stored for the
 * reporter, or in debug mode is sent at once by DebugReporter; SDK record logs go to
 * RecordLogService.
 */
public final class EventSink {

    /**
     * Every stored or debug-sent record gets this fixed level, whatever the event.
     */
    private static final int IMPORTANCE_LEVEL = 100;

    private final EventDbManager store;

    public EventSink(EventDbManager store) {
        this.store = store;
    }

    public void handle(TrackEvent event) {
        JSONObject json = event.getJson();
        // An event without JSON is dropped without notice: it is not stored, sent or logged.
        if (EventJsonBuilder.isNull(json)) {
            return;
        }
        // SDK record logs skip both the event store and the debug path.
        if (event.getEventType() == EventType.TRACK_EVENT_TYPE_SDK_RECORD) {
            RecordLogService.getInstance().trackEvent(event);
            return;
        }
        EventRecord record = new EventRecord(json.toString(), event.getEventId(), 0, System.currentTimeMillis(),
                event.getTs(), event.getEventName(), IMPORTANCE_LEVEL);
        // In debug mode the record is sent and never stored, so it never counts toward the stored
        // events.
        if (SdkCore.getInstance().getSdkConfig().isDebugModel()) {
            DebugReporter.getInstance().enqueue(record);
        } else {
            store.insertTrackEvent(record);
        }
    }
}
