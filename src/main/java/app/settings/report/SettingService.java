/*
 * Fetches a deferred deep link synchronously. fetchDeferredDeeplink posts the attribution request
 * body to the deeplink endpoint, then blocks the calling thread on a CountDownLatch until the HTTP
 * callback counts it down. Results go to the AttributionListener held by SdkCore, as onSuccess
 * with the data object or onError with a code. The launch info records either the elapsed time or
 * a negative marker: -2 after a transport failure and -1 after an unusable response. latch and
 * listener are fields reassigned on each call that reaches the request.
 */
package app.settings.report;

import android.os.SystemClock;
import android.util.Pair;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import engine.check.EventJsonBuilder;
import engine.check.KeyValueManager;
import app.util.AttributionRequest;

import engine.core.AttributionListener;
import engine.core.SdkCore;

import http.HttpBody;
import http.HttpCallback;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;

public class SettingService extends BaseApiTask {

    /**
     * Created with a count of 1. Some paths count it down twice, through finish and the finally
     * block, and the extra call has no effect once it is zero.
     */
    public CountDownLatch latch;
    public AttributionListener listener;

    /**
     * Blocks until a callback runs, because latch.await has no timeout. A null requestData returns
     * without notifying the listener.
     */
    public void fetchDeferredDeeplink() {
        Pair<JSONObject, String> requestData = AttributionRequest.buildAttributionRequest();
        if (EventJsonBuilder.isNull(requestData)) {
            return;
        }

        JSONObject payload = requestData.first;
        String userAgent = requestData.second;

        SdkCore.getInstance().getLogger()
                .debug("SolarEngineSDK.GetSettingService", "body:" + payload.toString());

        String endpoint = ApiUrls.deeplinkUrl();
        final HttpRequest httpRequest =
                HttpRequest.create().setUserAgent(userAgent).setUrl(endpoint).setTimeout(1000).setBody(payload.toString().replaceAll("\n", ""));
        if (EventJsonBuilder.isNull(httpRequest)) {
            return;
        }

        latch = new CountDownLatch(1);
        listener = SdkCore.getInstance().getAttributionListener();
        final long startTime = SystemClock.elapsedRealtime();

        HttpClient.getInstance().execute(httpRequest, new HttpCallback() {
            @Override
            public void onFailure(HttpRequest request, HttpResponse response) {
                // Reports 1102 and marks the duration -2. The latch is released first, so the
                // waiting caller can resume before the listener runs.
                latch.countDown();
                if (EventJsonBuilder.isNotNull(listener)) {
                    listener.onError(1102);
                }
                SdkCore.getInstance().getLaunchInfo().setDeferredDeeplinkDuration(-2);
            }

            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                // A missing response, body or text reports 1106 through finish. Unparseable JSON
                // or any other exception reports 1101. The finally block releases the latch on
                // every path, including after process.
                if (EventJsonBuilder.isNull(response)) {
                    finish(latch, listener, 1106);
                    return;
                }

                try {
                    HttpBody responseBody = response.getBody();
                    if (EventJsonBuilder.isNull(responseBody)) {
                        finish(latch, listener, 1106);
                        return;
                    }

                    String bodyContent = responseBody.getString();
                    if (EventJsonBuilder.isEmpty(bodyContent)) {
                        finish(latch, listener, 1106);
                        return;
                    }

                    SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetSettingService",
                            "get delayDeeplink response------:" + bodyContent);

                    JSONObject bodyJson;
                    try {
                        bodyJson = new JSONObject(bodyContent);
                    } catch (JSONException ignored) {
                        finish(latch, listener, 1101);
                        return;
                    }

                    process(bodyJson, listener, startTime);
                } catch (Exception e) {
                    finish(latch, listener, 1101);
                    SdkCore.getInstance().getLogger().error(e);
                } finally {
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            SdkCore.getInstance().getLogger().error(e);
        }
    }

    /**
     * Reports the code when a listener exists, releases the latch and sets the duration marker to
     * -1.
     */
    private void finish(CountDownLatch latch, AttributionListener listener, int status) {
        if (EventJsonBuilder.isNotNull(listener)) {
            listener.onError(status);
        }
        if (EventJsonBuilder.isNotNull(latch)) {
            latch.countDown();
        }
        SdkCore.getInstance().getLaunchInfo().setDeferredDeeplinkDuration(-1);
    }

    /**
     * Records the elapsed milliseconds for every parsed body, including error responses. An empty
     * sedp_status gives 1106. A non-zero status gives 1105 for 100 and 1104 for anything else.
     * sedp_status other than "true" gives 1106. A missing status reads as 0, so
     * {"sedp_status":"true","data":{...}} reaches onSuccess. Status 0 with "true" but no data
     * object notifies nobody.
     */
    private void process(JSONObject json, AttributionListener listener, long startTime) {
        if (EventJsonBuilder.isNull(json)) {
            return;
        }

        long duration = SystemClock.elapsedRealtime() - startTime;
        SdkCore.getInstance().getLaunchInfo().setDeferredDeeplinkDuration(duration);

        String sedpStatus = json.optString("sedp_status");
        int status = json.optInt("status");

        if (EventJsonBuilder.isEmpty(sedpStatus)) {
            if (EventJsonBuilder.isNotNull(listener)) {
                listener.onError(1106);
            }
            return;
        }

        if (status != 0) {
            if (status == 100) {
                if (EventJsonBuilder.isNotNull(listener)) {
                    listener.onError(1105);
                }
            } else if (status == 500) {
                if (EventJsonBuilder.isNotNull(listener)) {
                    listener.onError(1104);
                }
            } else {
                if (EventJsonBuilder.isNotNull(listener)) {
                    listener.onError(1104);
                }
            }
            return;
        }

        if (!sedpStatus.equals("true")) {
            if (EventJsonBuilder.isNotNull(listener)) {
                listener.onError(1106);
            }
            return;
        }

        JSONObject dataObj = json.optJSONObject("data");
        if (EventJsonBuilder.isNotNull(dataObj)) {
            if (EventJsonBuilder.isNotNull(listener)) {
                listener.onSuccess(dataObj);
            }
            String turlId = dataObj.optString("turl_id");
            // A non-empty turl_id is stored both in the SdkCore extended properties and in
            // KeyValueManager under "turl_id".
            if (EventJsonBuilder.isNotEmpty(turlId)) {
                SdkCore.getInstance().getExtendedProperties().setTurlId(turlId);
                KeyValueManager.getInstance().putString("turl_id", turlId);
            }
        }
    }
}
