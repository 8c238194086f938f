/*
 * Polls the settings endpoint with the app key, caches the returned "data" object and reloads
 * settings from it, then schedules the next poll on this instance's Timer. Every callback outcome
 * (transport failure, null or empty response, missing data, parse error or success) ends in
 * scheduleNextFetch. That method clamps the interval and schedules a one-shot FetchTask, which
 * calls fetchSettings again. One call to fetchSettings therefore starts a self-sustaining loop
 * with exactly one pending task at a time.
 */
package app.settings.report;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import engine.core.SdkCore;
import http.HttpCallback;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import http.HttpBody;
import engine.check.EventJsonBuilder;

import app.util.PreferenceCache;
import app.util.SettingLoader;

public class SettingService2 extends BaseApiTask {

    /**
     * Each FetchTask receives this weak reference rather than the service itself.
     */
    public WeakReference<SettingService2> selfRef = new WeakReference<>(this);
    /**
     * The Timer's single background thread runs every FetchTask in turn.
     */
    public Timer timer;

    public SettingService2() {
        timer = new Timer();
    }

    public void fetchSettings() {
        JSONObject payload = buildRequestBody();
        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetSettingService", "body:" + payload.toString());
        String requestUrl = ApiUrls.settingUrl();
        // settingTimeout is in seconds and becomes milliseconds; 0 or a negative value falls back
        // to 60000 ms.
        int socketTimeout = SdkCore.getInstance().getRemoteConfig().settingTimeout;
        if (socketTimeout > 0) {
            socketTimeout *= 1000;
        } else {
            socketTimeout = 60000;
        }
        HttpRequest httpRequest = HttpRequest.create()
                .setUrl(requestUrl)
                .setTimeout(socketTimeout)
                .setBody(payload.toString().replaceAll("\n", ""));
        if (EventJsonBuilder.isNull(httpRequest)) {
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetSettingService", "get setting request is null");
            return;
        }
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onFailure(HttpRequest httpRequest, HttpResponse httpResponse) {
                scheduleNextFetch();
            }

            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse httpResponse) {
                if (EventJsonBuilder.isNull(httpResponse)) {
                    SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetSettingService", "http response is null");
                    scheduleNextFetch();
                    return;
                }
                try {
                    HttpBody httpBody = httpResponse.getBody();
                    if (EventJsonBuilder.isNull(httpBody)) {
                        scheduleNextFetch();
                        return;
                    }
                    String result = httpBody.getString();
                    if (EventJsonBuilder.isEmpty(result)) {
                        scheduleNextFetch();
                        return;
                    }
                    SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetSettingService", "get setting response------:" + result);
                    try {
                        JSONObject root = new JSONObject(result);
                        // Only the "data" object is used; no status field in the root is checked.
                        JSONObject data = root.optJSONObject("data");
                        if (EventJsonBuilder.isNull(data)) {
                            scheduleNextFetch();
                            return;
                        }
                        // The cache is written before SettingLoader.loadSettings so the loader reads
                        // the fresh data.
                        PreferenceCache.putString("setting_data", data.toString());
                        SettingLoader.loadSettings();
                        scheduleNextFetch();
                    } catch (JSONException e) {
                        SdkCore.getInstance().getLogger().error(e);
                        scheduleNextFetch();
                    }
                } catch (Exception e) {
                    SdkCore.getInstance().getLogger().error(e);
                    scheduleNextFetch();
                }
            }
        };
        HttpClient.getInstance().enqueue(httpRequest, callback);
    }

    // Clamps the configured interval between the minimum and maximum bounds before rescheduling.
    private void scheduleNextFetch() {
        // Example: settingInterval 60 with a minimum of 0 uses the 30-minute default, so 60000 ms
        // is raised to 1800000 ms. An interval of 100000 s with a maximum of 0 is cut to 86400000
        // ms.
        long intervalMs = SdkCore.getInstance().getRemoteConfig().settingInterval * 1000L;
        long minSeconds = SdkCore.getInstance().getRemoteConfig().settingPollingMinRange;
        long minInterval = minSeconds <= 0 ? 30 * 60 * 1000L : minSeconds * 1000L;
        long maxSeconds = SdkCore.getInstance().getRemoteConfig().settingPollingMaxRange;
        long maxInterval = maxSeconds <= 0 ? 24 * 60 * 60 * 1000L : maxSeconds * 1000L;
        if (intervalMs < minInterval) {
            intervalMs = minInterval;
        } else if (intervalMs > maxInterval) {
            intervalMs = maxInterval;
        }
        if (EventJsonBuilder.isNotNull(timer)) {
            // schedule with a delay runs the task once, so each completed fetch queues exactly one
            // next fetch.
            timer.schedule(new FetchTask(selfRef), intervalMs);
        }
    }

    /**
     * The body holds only _appkey; if put throws, the empty object is still returned and sent.
     */
    private JSONObject buildRequestBody() {
        JSONObject root = new JSONObject();
        try {
            root.put("_appkey", SdkCore.getInstance().getAppKey());
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().error(e);
        }
        return root;
    }

    public static class FetchTask extends TimerTask {

        public WeakReference<SettingService2> serviceRef;
        /**
         * The service is resolved from serviceRef once, in the constructor, and kept as a strong
         * field; run uses this field, not the weak reference.
         */
        public SettingService2 service;

        public FetchTask(WeakReference<SettingService2> serviceRef) {
            this.serviceRef = serviceRef;
            if (EventJsonBuilder.isNotNull(this.serviceRef)) {
                try {
                    service = this.serviceRef.get();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        @Override
        public void run() {
            // service is null only when the reference had already been cleared when the task was
            // built; the loop then stops.
            if (EventJsonBuilder.isNotNull(service)) {
                service.fetchSettings();
            }
        }
    }
}
