package event.store;

/**
 * One stored row of se_track_event or se_record_log: the composed event JSON and its bookkeeping.
 * State: 0 new, 1 sending, 2 sent, 3 failed or waiting to be resent.
 */
public class EventRecord {
    public String eventData;
    /**
     * Primary key in both event tables.
     */
    public String eventId;
    public int state;
    public long tms;
    public long ts;
    public String trackEventName;
    public int importanceLevel;

    public EventRecord() {
    }

    /**
     * Arguments are taken in field order with no check on the state range.
     */
    public EventRecord(String eventData, String eventId, int state, long tms, long ts, String trackEventName, int importanceLevel) {
        this.eventData = eventData;
        this.eventId = eventId;
        this.state = state;
        this.tms = tms;
        this.ts = ts;
        this.trackEventName = trackEventName;
        this.importanceLevel = importanceLevel;
    }
}
