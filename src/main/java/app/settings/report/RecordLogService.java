/*
 * Sends tracked event records to the receive endpoint as a JSON array, and when storage is enabled
 * also keeps them in a local record-log table so that unsent rows go out with later events.
 * trackEvent builds a record, stores and trims the table, merges older rows, sets them to state 1
 * and passes them to sendBatch. sendBatch signs each record, posts the array, and sends every
 * failure path through submitRetry. submitRetry resends on the shared executor until the limit,
 * then writes state 3. On success with storage on, rows are set to 2 and deleted, and any rows
 * from queryRecordLogsByState(100) are sent as a new batch.
 */
package app.settings.report;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import engine.core.SdkCore;
import engine.event.TrackEvent;
import event.store.EventDbManager;
import event.store.EventRecord;
import engine.build.BuildFlavor;
import engine.check.EventJsonBuilder;

import http.HttpBody;
import http.HttpCallback;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;

import app.util.HmacUtils;
import app.util.NetworkUtils;

public class RecordLogService extends BaseApiTask {

    /**
     * Runs retries and follow-up batches; up to 100 threads, all given the same name.
     */
    public final ExecutorService reportExecutor = Executors.newFixedThreadPool(100, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SE_RECORD_LOG_REPORT");
        }
    });

    /**
     * The instance is created when SingletonHolder is first loaded, and JVM class initialisation
     * makes that happen once.
     */
    public static RecordLogService getInstance() {
        return SingletonHolder.getInstance();
    }

    private RecordLogService() {
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(SdkCore.getInstance().getContext());
    }

    /**
     * Returns silently on a null event or while tracking is disabled; any exception after those
     * checks is logged, not thrown.
     */
    public void trackEvent(TrackEvent eventData) {
        if (EventJsonBuilder.isNull(eventData)) {
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.RecordLogService", "trackEvent is null");
            return;
        }
        if (SdkCore.getInstance().getTrackState().isTrackingDisabled()) {
            return;
        }
        try {
            List<EventRecord> records = new ArrayList<>();
            // The record starts at 0 when the network is reachable and 3 otherwise; 3 is also what
            // submitRetry writes when retries run out.
            int state = isNetworkAvailable() ? 0 : 3;
            EventRecord currentRecord = new EventRecord(
                    eventData.getJson().toString(),
                    eventData.getEventId(),
                    state,
                    System.currentTimeMillis(),
                    eventData.getTs(),
                    eventData.getEventName(),
                    101
            );
            // With storage set to 0 the database is never touched: only this record is sent,
            // retried in memory, and dropped once submitRetry gives up.
            if (SdkCore.getInstance().getRemoteConfig().allowLogEventStorage == 0) {
                records.add(currentRecord);
                sendBatch(records, 0);
                return;
            }

            // The insert comes before the trim so that the cap of 100 rows counts the new record.
            EventDbManager.getInstance().insertRecordLog(currentRecord);
            EventDbManager.getInstance().trimRecordLogs(100);
            records.add(currentRecord);
            // The current event id is excluded because that row was just inserted and is already
            // in records; 99 older rows plus this one gives at most 100 per batch.
            List<EventRecord> pendingRecords = EventDbManager.getInstance()
                    .queryRecordLogsExcluding(99, currentRecord.eventId);
            if (pendingRecords.size() > 0) {
                records.addAll(pendingRecords);
            }
            if (records.size() > 0) {
                // The whole batch, older rows included, is set to 1 before the request is queued.
                EventDbManager.getInstance().updateRecordLogState(records, 1);
                sendBatch(records, 0);
            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().error(e);
        }
    }

    /**
     * retryCount is the number of resends already made for this exact list; retries pass the same
     * list object, whose eventData enrichRecords has already rewritten.
     */
    private void sendBatch(List<EventRecord> records, int retryCount) {
        List<EventRecord> enriched = enrichRecords(records);
        JSONArray requestArray = new JSONArray();
        // A record whose eventData does not parse is logged and left out of the body, but it stays
        // in records, so on success it is still marked and deleted with the rest.
        for (int i = 0; i < enriched.size(); i++) {
            try {
                requestArray.put(new JSONObject(enriched.get(i).eventData));
            } catch (JSONException e) {
                SdkCore.getInstance().getLogger().error(e);
            }
        }
        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.RecordLogService", requestArray.toString());
        // With nothing to send, there is no retry and no state change, so stored rows keep state
        // 1.
        if (requestArray.length() <= 0) {
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.RecordLogService", "request body length must be > 0");
            return;
        }
        String requestUrl = ApiUrls.receiveUrl();
        // receiverTimeout is in seconds: 15 becomes 15000 ms, and 0 or a negative value falls back
        // to 60000 ms.
        int socketTimeout = SdkCore.getInstance().getRemoteConfig().receiverTimeout;
        if (socketTimeout > 0) {
            socketTimeout *= 1000;
        } else {
            socketTimeout = 60000;
        }
        HttpRequest httpRequest = HttpRequest.create()
                .setUrl(requestUrl)
                .setTimeout(socketTimeout)
                .setBody(requestArray.toString().replaceAll("\n", ""));
        HttpClient.getInstance().enqueue(httpRequest, new HttpCallback() {
            @Override
            public void onFailure(HttpRequest httpRequest, HttpResponse httpResponse) {
                // Only this transport-failure path skips the retry while tracking is disabled; the
                // response checks below retry regardless.
                if (!SdkCore.getInstance().getTrackState().isTrackingDisabled()) {
                    submitRetry(records, retryCount);
                }
                SdkCore.getInstance().getLogger().debug("SolarEngineSDK.RecordLogService",
                        HttpResponse.describe(httpResponse));
            }

            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse httpResponse) {
                if (EventJsonBuilder.isNull(httpResponse)) {
                    submitRetry(records, retryCount);
                    SdkCore.getInstance().getLogger().debug("SolarEngineSDK.RecordLogService", "http response is null");
                    return;
                }
                try {
                    HttpBody httpBody = httpResponse.getBody();
                    if (EventJsonBuilder.isNull(httpBody)) {
                        submitRetry(records, retryCount);
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.RecordLogService", "response body is null");
                        return;
                    }
                    String result = httpBody.getString();
                    if (EventJsonBuilder.isEmpty(result)) {
                        submitRetry(records, retryCount);
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.RecordLogService", "body result is empty");
                        return;
                    }
                    // Delivery counts as successful when the body is a JSON object with a "status"
                    // key; the key's value is never read.
                    JSONObject root = new JSONObject(result);
                    if (!root.has("status")) {
                        submitRetry(records, retryCount);
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.RecordLogService", "data object no status");
                        return;
                    }
                } catch (Exception e) {
                    submitRetry(records, retryCount);
                    SdkCore.getInstance().getLogger().error(e);
                    return;
                }
                try {
                    SdkCore.getInstance().getLogger().info("SolarEngineSDK.RecordLogService", "event report success!");
                    // With storage off, a success needs no further work because nothing was
                    // written.
                    if (SdkCore.getInstance().getRemoteConfig().allowLogEventStorage == 1) {
                        // Rows go to state 2 first and are then removed.
                        markReported(records);
                        deleteRecords(records);
                        List<EventRecord> pendingRecords = EventDbManager.getInstance()
                                .queryRecordLogsByState(100);
                        if (pendingRecords.size() <= 0) {
                            SdkCore.getInstance().getLogger().info("SolarEngineSDK.RecordLogService",
                                    "db data is clear");
                            return;
                        }
                        // Marked 1 like the first batch, so a report finishing meanwhile does not
                        // send them again. The follow-up send runs on the executor, not inside the
                        // HTTP callback thread.
                        EventDbManager.getInstance().updateRecordLogState(pendingRecords, 1);
                        reportExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                sendBatch(pendingRecords, 0);
                            }
                        });
                    }
                } catch (Exception e) {
                    SdkCore.getInstance().getLogger().error(e);
                }
            }
        });
    }

    /**
     * Rewrites each record's eventData in place and returns a new list holding the same records in
     * the same order; a record that fails to parse is kept unchanged. The signature goes into
     * properties._si only when it is non-empty and a properties object exists.
     */
    private List<EventRecord> enrichRecords(List<EventRecord> records) {
        List<EventRecord> result = new ArrayList<>();
        for (EventRecord record : records) {
            try {
                JSONObject root = new JSONObject(record.eventData);
                String signature = buildSignedQuery(root);
                JSONObject properties = root.optJSONObject("properties");
                if (EventJsonBuilder.isNotEmpty(signature) && EventJsonBuilder.isNotNull(properties)) {
                    properties.put("_si", signature);
                }
                record.eventData = root.toString();
                result.add(record);
            } catch (JSONException e) {
                result.add(record);
            }
        }
        return result;
    }

    private void deleteRecords(List<EventRecord> records) {
        if (EventJsonBuilder.isNotNull(records) && records.size() > 0) {
            EventDbManager.getInstance().removeRecordLogs(records);
        }
    }

    /**
     * State 2 is written just before deleteRecords removes the same rows.
     */
    private void markReported(List<EventRecord> records) {
        if (EventJsonBuilder.isNotNull(records) && records.size() > 0) {
            EventDbManager.getInstance().updateRecordLogState(records, 2);
        }
    }

    // Re-queues the batch until the configured retry limit is exceeded.
    private void submitRetry(final List<EventRecord> records, final int retryCount) {
        // Example: receiverRetryTimes 0 gives a limit of 2. The first send (0) fails, so 1 and
        // then 2 are resent; the next failure gives 3 > 2 and stops, for three sends in total.
        final int nextRetry = retryCount + 1;
        int maxRetry = SdkCore.getInstance().getRemoteConfig().receiverRetryTimes;
        if (maxRetry <= 0) {
            maxRetry = 2;
        }
        if (nextRetry > maxRetry) {
            // Exhausted rows are set to 3 only when they are stored; otherwise the batch is simply
            // dropped.
            if (SdkCore.getInstance().getRemoteConfig().allowLogEventStorage == 1) {
                EventDbManager.getInstance().updateRecordLogState(records, 3);
            }
            return;
        }
        // The resend is queued right away with no delay between attempts.
        reportExecutor.submit(new Runnable() {
            @Override
            public void run() {
                sendBatch(records, nextRetry);
            }
        });
    }

    public static final class SingletonHolder {
        public static final RecordLogService instance = new RecordLogService();

        public static RecordLogService getInstance() {
            return instance;
        }
    }

    // Builds the sorted key=value query of the event's identifying fields and signs it.
    public static String buildSignedQuery(JSONObject root) {
        // Fields are appended in key order: _account_id, _appkey, _distinct_id, _event_id,
        // _event_name, _session_id, _ts, _visitor_id. Empty values are skipped, except _ts, which
        // is always written and is 0 when absent. With only a name "login" and ts 5 the text is
        // "_appkey=<key>&_event_name=login&_ts=5&", keeping the trailing & because no visitor id
        // follows.
        StringBuilder builder = new StringBuilder();
        // The key depends only on whether the build's package type is 1.
        String appKey = BuildFlavor.getPackageType() == 1 ? "APP_KEY_PLACEHOLDER_1" : "APP_KEY_PLACEHOLDER_2";
        String eventName = root.optString("_event_name");
        String eventId = root.optString("_event_id");
        String distinctId = root.optString("_distinct_id");
        String sessionId = root.optString("_session_id");
        String visitorId = root.optString("_visitor_id");
        String accountId = root.optString("_account_id");
        long timestamp = root.optLong("_ts");

        if (EventJsonBuilder.isNotEmpty(accountId)) {
            builder.append("_account_id=").append(accountId).append("&");
        }
        if (EventJsonBuilder.isNotEmpty(appKey)) {
            builder.append("_appkey=").append(appKey).append("&");
        }
        if (EventJsonBuilder.isNotEmpty(distinctId)) {
            builder.append("_distinct_id=").append(distinctId).append("&");
        }
        if (EventJsonBuilder.isNotEmpty(eventId)) {
            builder.append("_event_id=").append(eventId).append("&");
        }
        if (EventJsonBuilder.isNotEmpty(eventName)) {
            builder.append("_event_name=").append(eventName).append("&");
        }
        if (EventJsonBuilder.isNotEmpty(sessionId)) {
            builder.append("_session_id=").append(sessionId).append("&");
        }
        builder.append("_ts=").append(timestamp).append("&");
        if (EventJsonBuilder.isNotEmpty(visitorId)) {
            builder.append("_visitor_id=").append(visitorId);
        }
        // The signature is an HMAC-MD5 hex digest of the query, keyed with
        // HmacUtils.getSeedString().
        return HmacUtils.hmacMd5Hex(new String(builder), HmacUtils.getSeedString());
    }
}
