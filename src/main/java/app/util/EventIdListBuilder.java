package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import engine.check.EventJsonBuilder;
import event.store.EventRecord;

/**
 * Builds a comma-separated list of single-quoted event ids from the given records.
 */
public final class EventIdListBuilder {

    public static String buildQuotedIdList(List<EventRecord> eventRecords) {
        ArrayList idList = new ArrayList();
        for (EventRecord eventRecord : eventRecords) {
            if (EventJsonBuilder.isNotNull(eventRecord)) {
                // Ids are wrapped in quotes as they are, with no escaping; null records are
                // skipped.
                idList.add("'" + eventRecord.eventId + "'");
            }
        }
        // Returns null rather than an empty string when there are no ids.
        if (idList.size() <= 0) {
            return null;
        }
        return TextUtils.join(",", idList);
    }
}
