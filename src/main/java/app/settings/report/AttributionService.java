/*
 * Polls the attribution endpoint until it returns user data or a terminal status, or until a retry
 * budget is used up. requestAttribution builds the request through AttributionRequest and posts
 * it. Its callback either caches the extracted user data in PreferenceCache and passes it to the
 * configured AttributionListener, or hands off to one of two retry paths. schedulePoll counts
 * responses that carry no usable data, and retryNetworkPoll counts runs of transport failures.
 * Both reschedule a PollTask on the shared Timer, which calls requestAttribution again. The
 * success, error-status and exhausted-budget paths cancel the timer.
 */
package app.settings.report;

import android.os.SystemClock;
import android.util.Pair;

import engine.core.AttributionListener;

import engine.core.SdkCore;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import engine.check.EventJsonBuilder;

import app.util.AttributionRequest;
import app.util.PreferenceCache;
import app.util.RecordLogHelper;

import http.HttpBody;
import http.HttpCallback;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;

public class AttributionService extends BaseApiTask {

    /**
     * Handed to each new PollTask, which resolves it once when the task is constructed.
     */
    public WeakReference<AttributionService> selfReference;
    public Timer timer;
    /**
     * Counts consecutive transport failures. Failures one to three retry at once, with no delay.
     * The fourth resets the count to 0 and defers to retryNetworkPoll.
     */
    public int retryCount = 0;
    /**
     * Incremented by each response that yields no data, and compared with maxPollCount in
     * schedulePoll.
     */
    public int pollCount = 0;
    /**
     * Number of data-less responses after which polling stops with error 1002. With the default of
     * 15, the fifteenth such response ends polling.
     */
    public int maxPollCount;
    /**
     * Incremented on each call to retryNetworkPoll; the eleventh call gives up with error 1001.
     */
    public int networkPollCount = 0;

    /**
     * Re-enters requestAttribution on the service resolved when the task was built. If no service
     * was obtained, run does nothing.
     */
    public static class PollTask extends TimerTask {
        public WeakReference<AttributionService> selfReference;
        public AttributionService service;

        public PollTask(WeakReference<AttributionService> ref) {
            selfReference = ref;
            if (EventJsonBuilder.isNotNull(selfReference)) {
                try {
                    service = selfReference.get();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void run() {
            if (EventJsonBuilder.isNotNull(service)) {
                service.requestAttribution();
            }
        }
    }

    public AttributionService() {
        int requestTimes = SdkCore.getInstance().getRemoteConfig().attRetryLimit;
        // An attRetryLimit of 0 or less, such as -1, gives 15, while a positive value such as 5 is
        // used as is.
        maxPollCount = requestTimes <= 0 ? 15 : requestTimes;
        timer = new Timer();
        this.selfReference = new WeakReference<>(this);
    }

    /**
     * Returns ua_data.user_data from the response data. It adds re_data.user_data under the key
     * "re_data" when that object exists and is non-empty. A missing ua_data yields an empty
     * object. A ua_data without user_data yields the null from optJSONObject, which the caller
     * treats as no data, so another poll follows.
     */
    private JSONObject extractUserData(JSONObject source) {
        JSONObject result = new JSONObject();
        if (EventJsonBuilder.isNull(source)) return result;

        try {
            JSONObject uaData = source.optJSONObject("ua_data");
            if (EventJsonBuilder.isNull(uaData)) return result;

            JSONObject userData = uaData.optJSONObject("user_data");
            JSONObject reData = source.optJSONObject("re_data");

            if (EventJsonBuilder.isNotNull(userData) && EventJsonBuilder.isNotNull(reData)
                    && reData.length() > 0) {
                JSONObject reUserData = reData.optJSONObject("user_data");
                if (EventJsonBuilder.isNotNull(reUserData) && reUserData.length() > 0) {
                    userData.put("re_data", reUserData);
                }
            }

            result = userData;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * A null payload returns here without reporting to the listener or scheduling another attempt.
     */
    public void requestAttribution() {
        final AttributionListener callback = SdkCore.getInstance().getSdkConfig().getAttributionCallback();
        final Pair<JSONObject, String> requestData = AttributionRequest.buildAttributionRequest();
        JSONObject payload = requestData.first;
        String userAgent = requestData.second;

        if (EventJsonBuilder.isNull(payload)) {
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetAttributionService",
                    "request body is null");
            return;
        }

        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetAttributionService", "body:" + payload.toString());

        String attributionEndpoint = ApiUrls.attributionUrl();
        // attTimeout is in seconds and converted to milliseconds, for example 5 becomes 5000. A
        // value of zero or less falls back to 60000. Newlines are stripped from the body before
        // sending.
        int timeoutSeconds = SdkCore.getInstance().getRemoteConfig().attTimeout;
        final long startTime = SystemClock.elapsedRealtime();

        HttpRequest httpRequest = HttpRequest.create().setUrl(attributionEndpoint).setUserAgent(userAgent)
                .setTimeout(timeoutSeconds > 0 ? timeoutSeconds * 1000 : 60 * 1000)
                .setBody(payload.toString().replaceAll("\n", ""));

        HttpClient.getInstance().execute(httpRequest, new HttpCallback() {
            @Override
            public void onFailure(HttpRequest request, HttpResponse response) {
                // retryCount is shared across attempts, so four failures in a row, counted across
                // the immediate retries, trigger the deferred path.
                retryCount++;
                if (retryCount > 3) {
                    retryCount = 0;
                    retryNetworkPoll(callback);
                } else {
                    requestAttribution();
                }
            }

            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                // Each response that lacks a body, a status or data goes to schedulePoll and uses
                // up one of the maxPollCount attempts.
                if (EventJsonBuilder.isNull(response)) {
                    SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetAttributionService",
                            "http response is null");
                    schedulePoll(callback);
                    return;
                }

                try {
                    HttpBody responseBody = response.getBody();
                    if (EventJsonBuilder.isNull(responseBody)) {
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetAttributionService",
                                "response body is null");
                        schedulePoll(callback);
                        return;
                    }

                    String bodyContent = responseBody.getString();
                    if (EventJsonBuilder.isEmpty(bodyContent)) {
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetAttributionService",
                                "body result is empty");
                        schedulePoll(callback);
                        return;
                    }

                    SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetAttributionService",
                            "get attribution result------:" + bodyContent);

                    JSONObject bodyJson = new JSONObject(bodyContent);
                    if (!bodyJson.has("status")) {
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetAttributionService",
                                "data object no status");
                        schedulePoll(callback);
                        return;
                    }

                    int statusCode = bodyJson.optInt("status");
                    String statusStr = String.valueOf(statusCode);
                    // The status is checked by its decimal text, so codes such as 1, 100 or 2001
                    // are reported to the listener and end polling. Negative codes start with "-"
                    // and do not match. A non-numeric status reads as 0 through optInt.
                    if (statusStr.startsWith("1") || statusStr.startsWith("2")) {
                        if (EventJsonBuilder.isNotNull(callback)) {
                            RecordLogHelper.recordEvent(20009, "get attribution failed,errorCode:" + statusCode, null,
                                    "SolarEngineSDK.GetAttributionService", "startPolling()", 0);
                            callback.onError(statusCode);
                        }
                        timer.cancel();
                        return;
                    }

                    if (!bodyJson.has("data")) {
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetAttributionService",
                                "data object no data");
                        schedulePoll(callback);
                        return;
                    }

                    JSONObject dataObj = bodyJson.optJSONObject("data");
                    if (EventJsonBuilder.isNull(dataObj) || dataObj.length() <= 0) {
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetAttributionService",
                                "data object is null");
                        schedulePoll(callback);
                        return;
                    }

                    // Only status 0 with a non-empty data object extracts user data. Other
                    // statuses fall through to another poll. On success, the time since the
                    // request was built is recorded in milliseconds, and the data is cached as
                    // text under "attribution_cache".
                    if (statusStr.equals("0")) {
                        JSONObject resultData = extractUserData(dataObj);
                        if (EventJsonBuilder.isNotNull(resultData)) {
                            RecordLogHelper.recordEvent(20023,
                                    SystemClock.elapsedRealtime() - startTime + "", null,
                                    "SolarEngineSDK.GetAttributionService", "onSuccess",
                                    0);
                            PreferenceCache.putString("attribution_cache", resultData.toString());
                            if (EventJsonBuilder.isNotNull(callback)) {
                                callback.onSuccess(resultData);
                            }
                            timer.cancel();
                            return;
                        }
                    }

                    schedulePoll(callback);
                } catch (Exception e) {
                    // Parse failures, including a body that is not valid JSON, also use up one
                    // poll.
                    schedulePoll(callback);
                }
            }
        });
    }

    /**
     * Called once per data-less response. When pollCount reaches maxPollCount, it reports 1002 and
     * cancels the timer.
     */
    private void schedulePoll(AttributionListener callback) {
        pollCount++;
        if (pollCount >= maxPollCount) {
            if (EventJsonBuilder.isNotNull(callback)) {
                RecordLogHelper.recordEvent(20009, "get attribution failed,errorCode:1002", null,
                        "SolarEngineSDK.GetAttributionService", "startPolling()", maxPollCount - 1);
                callback.onError(1002);
            }
            timer.cancel();
            return;
        }

        // The first six polls wait 2000 ms and later ones wait 10000 ms. For example, pollCount 6
        // waits 2 s and pollCount 7 waits 10 s.
        long delay = pollCount < 7 ? 2000 : 10000;
        try {
            if (EventJsonBuilder.isNotNull(timer)) {
                timer.schedule(new PollTask(selfReference), delay);
            }
        } catch (Exception e) {
            // Exceptions from Timer.schedule are recorded and logged here instead of propagating
            // into the HTTP callback.
            RecordLogHelper.recordEvent(20005, e.toString(), null,
                    "SolarEngineSDK.GetAttributionService", "getAttribution()", 0);
            SdkCore.getInstance().getLogger().error(e);
        }
    }

    /**
     * Each call waits 2 s before the next attempt. Because retryCount was reset to 0, each such
     * attempt again allows four immediate failures before this method runs again.
     */
    private void retryNetworkPoll(AttributionListener callback) {
        networkPollCount++;
        if (networkPollCount > 10) {
            if (EventJsonBuilder.isNotNull(callback)) {
                RecordLogHelper.recordEvent(20009, "get attribution failed,errorCode:1001", null,
                        "SolarEngineSDK.GetAttributionService", "startNetWorkPolling()", networkPollCount - 1);
                callback.onError(1001);
            }
            timer.cancel();
            return;
        }

        if (EventJsonBuilder.isNotNull(timer)) {
            timer.schedule(new PollTask(selfReference), 2000);
        }
    }
}
