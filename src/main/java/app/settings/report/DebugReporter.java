/*
 * Sends single events to the report endpoint for debug mode, using a background thread pool.
 * enqueue submits each EventRecord to the executor. sendRequest first runs attachDuration, which
 * rewrites record.eventData to add a signature under properties._si and send_event_duration under
 * custom_properties. It then wraps the event JSON in a one-element array and posts it. The
 * response is only logged: nothing is returned to the caller and nothing is retried.
 */
package app.settings.report;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import engine.check.EventJsonBuilder;

import engine.build.BuildFlavor;

import engine.core.SdkCore;

import event.store.EventRecord;

import app.util.HmacUtils;
import app.util.RecordLogHelper;

import http.HttpBody;
import http.HttpCallback;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;

public final class DebugReporter extends BaseApiTask {

    /**
     * Holder-class singleton: the JVM initialises INSTANCE when SingletonHolder is first used, so
     * the executor is created on the first getInstance call.
     */
    public static final class SingletonHolder {
        public static final DebugReporter INSTANCE = new DebugReporter();

        public static DebugReporter getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Fixed pool of up to 100 threads, all with the same name. ThreadPoolExecutor starts threads
     * as tasks arrive until that count is reached, and queues further tasks.
     */
    public final ExecutorService executor;

    public DebugReporter() {
        executor = Executors.newFixedThreadPool(100, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "SE_DEBUG_MODEL_REPORT");
            }
        });
    }

    public static DebugReporter getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Appends present fields as key=value pairs in alphabetical key order, each followed by "&"
     * except the final _visitor_id. _ts is always included, and is 0 when absent. For example,
     * account "a", appkey "k", ts 5 and nothing else gives "_account_id=a&_appkey=k&_ts=5&".
     * Missing string fields are empty because optString returns "" and are therefore skipped.
     */
    private String buildSignText(JSONObject eventJson) {
        StringBuilder signText = null;

        try {
            signText = new StringBuilder();
            int eventType = eventJson.optInt("_event_type");
            String eventName = eventJson.optString("_event_name");
            String appKey = null;
            String eventId = eventJson.optString("_event_id");
            String distinctId = eventJson.optString("_distinct_id");
            String sessionId = eventJson.optString("_session_id");
            String visitorId = eventJson.optString("_visitor_id");
            String accountId = eventJson.optString("_account_id");
            long timestamp = eventJson.optLong("_ts");

            if (EventJsonBuilder.isNotEmpty(accountId)) {
                signText.append("_account_id=");
                signText.append(accountId);
                signText.append("&");
            }

            // For an event of type -1 named sdkRCRequestCost, the app key is a fixed constant
            // chosen by BuildFlavor.getPackageType: 1 selects the first, any other value the
            // second.
            if (eventType == -1 && eventName.equals("sdkRCRequestCost")) {
                int channelId = BuildFlavor.getPackageType();
                appKey = (channelId == 1) ? "APP_KEY_PLACEHOLDER_A" : "APP_KEY_PLACEHOLDER_B";
            } else {
                appKey = eventJson.optString("_appkey");
            }

            if (EventJsonBuilder.isNotEmpty(appKey)) {
                signText.append("_appkey=");
                signText.append(appKey);
                signText.append("&");
            }

            if (EventJsonBuilder.isNotEmpty(distinctId)) {
                signText.append("_distinct_id=");
                signText.append(distinctId);
                signText.append("&");
            }

            if (EventJsonBuilder.isNotEmpty(eventId)) {
                signText.append("_event_id=");
                signText.append(eventId);
                signText.append("&");
            }

            if (EventJsonBuilder.isNotEmpty(eventName)) {
                signText.append("_event_name=");
                signText.append(eventName);
                signText.append("&");
            }

            if (EventJsonBuilder.isNotEmpty(sessionId)) {
                signText.append("_session_id=");
                signText.append(sessionId);
                signText.append("&");
            }

            signText.append("_ts=");
            signText.append(timestamp);
            signText.append("&");

            if (EventJsonBuilder.isNotEmpty(visitorId)) {
                signText.append("_visitor_id=");
                signText.append(visitorId);
            }
        } catch (Exception exception) {
            // A null builder makes the method return an empty string rather than a partial
            // signature.
            signText = null;
            RecordLogHelper.recordEvent(20005, exception.toString(), null, "SolarEngineSDK.Api", "setSignText()",
                    0);
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", exception.toString());
        }

        // A failure while building yields an empty string, which attachDuration treats as "no
        // signature".
        return EventJsonBuilder.isNull(signText) ? "" : HmacUtils.hmacMd5Hex(new String(signText), HmacUtils.getSeedString());
    }

    /**
     * Returns immediately. The record is handled on a pool thread, where report ignores a null
     * record.
     */
    public void enqueue(final EventRecord record) {

        executor.submit(new Runnable() {
            @Override
            public void run() {
                report(record);
            }
        });
    }

    private void report(EventRecord record) {
        if (EventJsonBuilder.isNull(record)) return;

        sendRequest(record);
    }

    private void sendRequest(EventRecord record) {
        // Signature and duration are written into record.eventData before the payload is built, so the
        // sent body carries them.
        EventRecord processedRecord = attachDuration(record);
        if (EventJsonBuilder.isNull(processedRecord)) return;

        // A JSONException leaves the array empty, and the length check below then turns that into
        // an early return.
        JSONArray payload = new JSONArray();
        try {
            payload.put(new JSONObject(processedRecord.eventData));
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().error(e);
        }
        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "report debugModel data:" + payload);

        if (payload.length() <= 0) {
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api",
                    "request body length must be > 0");
            return;
        }

        String endpoint = ApiUrls.reportUrl();
        // receiverTimeout is in seconds and converted to milliseconds, with 60000 used when it is
        // zero or less.
        int timeoutInSeconds = SdkCore.getInstance().getRemoteConfig().receiverTimeout;
        HttpRequest httpRequest =
                HttpRequest.create().setUrl(endpoint).setTimeout(timeoutInSeconds > 0 ? timeoutInSeconds * 1000 : 60 * 1000).setBody(payload.toString().replaceAll("\n", ""));

        HttpClient.getInstance().execute(httpRequest, new HttpCallback() {
            @Override
            public void onFailure(HttpRequest request, HttpResponse response) {
                SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", HttpResponse.describe(response));
            }

            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                if (EventJsonBuilder.isNull(response)) {
                    SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "http response is null");
                    return;
                }

                try {
                    HttpBody responseBody = response.getBody();

                    if (EventJsonBuilder.isNull(responseBody)) {
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api",
                                "response body is null");
                        return;
                    }

                    String bodyContent = responseBody.getString();
                    SdkCore.getInstance().getLogger().info("SolarEngineSDK.Api",
                            "event report response : " + bodyContent);

                    if (EventJsonBuilder.isEmpty(bodyContent)) {
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api",
                                "body result is empty");
                        return;
                    }

                    JSONObject bodyJson = new JSONObject(bodyContent);

                    if (!bodyJson.has("status")) {
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api",
                                "data object no status");
                        return;
                    }

                    // Any JSON body with a status key is logged as a success, whatever the status
                    // value is.
                    SdkCore.getInstance().getLogger().info("SolarEngineSDK.Api", "event report success!");
                } catch (Exception e) {
                    SdkCore.getInstance().getLogger().error(e);
                }
            }
        });
    }

    /**
     * Parses eventData and adds _si to properties only when both the signature and properties
     * exist. It sets send_event_duration to the current wall-clock time minus _ts, in
     * milliseconds, creating custom_properties if absent. For example, _ts 1000 sent at 1600 gives
     * 600. On a JSONException, eventData stays unchanged and the record is still returned, so
     * unparseable text then yields an empty payload in sendRequest.
     */
    private EventRecord attachDuration(EventRecord record) {
        if (EventJsonBuilder.isNull(record)) return null;

        try {
            JSONObject eventJson = new JSONObject(record.eventData);

            String signature = buildSignText(eventJson);
            long creationTime = eventJson.optLong("_ts");
            JSONObject props = eventJson.optJSONObject("properties");

            if (EventJsonBuilder.isNotEmpty(signature) && EventJsonBuilder.isNotNull(props)) {
                props.put("_si", signature);
            }

            JSONObject customProps = eventJson.optJSONObject("custom_properties");

            if (EventJsonBuilder.isNotNull(customProps)) {
                customProps.put("send_event_duration", System.currentTimeMillis() - creationTime);
            } else {
                JSONObject durationProps = new JSONObject();
                durationProps.put("send_event_duration", System.currentTimeMillis() - creationTime);
                eventJson.put("custom_properties", durationProps);
            }

            record.eventData = eventJson.toString();
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().error(e);
        }

        return record;
    }
}
