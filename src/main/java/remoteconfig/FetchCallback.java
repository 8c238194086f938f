/*
 * Handles the outcome of one HTTP fetch of remote config for a single key and hands a value to the
 * caller's ResultCallback. On failure it either queues a FetchRetryTask on the manager's executor
 * or, once retries run out, answers from the local cache and logs the failure. On a response it
 * validates the body, caches the data object and combination id in PreferenceCache, updates
 * experiments and group ids, then resolves the key through the manager. It reads and writes the
 * manager's retryCount, timing fields and lastErrorMessage, which every fetch on that manager
 * shares.
 */
package remoteconfig;

import static engine.check.EventJsonBuilder.isEmpty;
import static engine.check.EventJsonBuilder.isNotEmpty;
import static engine.check.EventJsonBuilder.isNotNull;
import static engine.check.EventJsonBuilder.isNull;

import app.util.PreferenceCache;
import app.util.RecordLogHelper;

import config.ResultCallback;

import engine.core.SdkCore;

import event.store.RemoteConfig;

import helper.ConfigParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import http.HttpBody;
import http.HttpCallback;
import http.HttpRequest;
import http.HttpResponse;

public class FetchCallback implements HttpCallback {

    public final RemoteConfigManager manager;
    /**
     * key and callback are handed to each retry, so a retried request answers the same caller for
     * the same key.
     */
    public final String key;
    public final ResultCallback callback;

    public FetchCallback(RemoteConfigManager manager, ResultCallback callback, String key) {
        this.manager = manager;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public void onFailure(HttpRequest request, HttpResponse response) {
        // A ruleRetryTimes of zero or less means 2 retries: failures at retryCount 0 and 1 each
        // queue a retry, and the failure at retryCount 2 falls back and resets the count, so three
        // requests are made in all.
        int maxRetry = SdkCore.getInstance().getRemoteConfig().ruleRetryTimes;
        if (maxRetry <= 0) {
            maxRetry = 2;
        }
        // 重试次数用尽后走本地缓存并上报失败
        if (manager.retryCount < maxRetry) {
            manager.executor.submit(new FetchRetryTask(this));
        } else {
            // responseTime is set before the fallback so its report has a response cost;
            // retryCount still holds its final value here, so with 2 retries the report records 1.
            manager.responseTime = System.currentTimeMillis();
            manager.fallbackFromCache(callback, key);
            manager.retryCount = 0;
            manager.lastErrorMessage = HttpResponse.describe(response);
            RecordLogHelper.recordEvent(20003, response.getMessage(),
                    null, "SolarEngineSDK.GetRemoteConfigService", "onFailed(" + key + ")", maxRetry);
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", HttpResponse.describe(response));
        }
    }

    @Override
    public void onResponse(HttpRequest request, HttpResponse response) {
        // Stamped first so every fallback and resolve path below reports a response cost measured
        // from requestTime.
        manager.responseTime = System.currentTimeMillis();
        if (isNull(response)) {
            manager.fallbackFromCache(callback, key);
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", "http response is null");
            return;
        }
        try {
            HttpBody body = response.getBody();
            if (isNull(body)) {
                manager.fallbackFromCache(callback, key);
                return;
            }
            String content = body.getString();
            if (isEmpty(content)) {
                manager.fallbackFromCache(callback, key);
                return;
            }
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetRemoteConfigService", "get remote config response------:" + content);

            try {
                JSONObject json = new JSONObject(content);
                JSONObject data = json.optJSONObject("data");
                if (isNull(data)) {
                    manager.fallbackFromCache(callback, key);
                    return;
                }
                String combinationId = data.optString("_combination_id");
                if (isEmpty(combinationId)) {
                    manager.fallbackFromCache(callback, key);
                    return;
                }

                List<RemoteConfig> configs = ConfigParser.parseConfigs(data);
                JSONArray params = data.optJSONArray("params");
                // The whole data object is cached only when it carries a non-empty params array;
                // otherwise the earlier cached result stays, while the combination id below is
                // overwritten in every case.
                if (isNotNull(params) && params.length() > 0) {
                    PreferenceCache.putString(RemoteConfigManager.CACHE_KEY_RECEIVED_RESULT, data.toString());
                }
                PreferenceCache.putString(RemoteConfigManager.CACHE_KEY_COMBINATION_ID, combinationId);

                if (configs.size() > 0) {
                    manager.storeExperiments(configs);
                }
                // Reads back the cache just written, or an earlier response's result when this one
                // had no params, so group ids come from the latest result that had params.
                String cachedResult = PreferenceCache.getCachedString(RemoteConfigManager.CACHE_KEY_RECEIVED_RESULT, "");
                if (isNotEmpty(cachedResult)) {
                    List<RemoteConfig> savedConfigs = ConfigParser.parseConfigs(new JSONObject(cachedResult));
                    if (savedConfigs.size() > 0) {
                        manager.saveGroupIds(savedConfigs);
                    }
                }

                // With an empty key or no callback nothing is delivered, though the parsed data
                // has already been cached.
                if (isNotEmpty(key) && isNotNull(callback)) {
                    manager.resolveLocal(key, callback, configs);
                }
            } catch (JSONException e) {
                manager.fallbackFromCache(callback, key);
                SdkCore.getInstance().getLogger().error(e);
            }
        } catch (Exception e) {
            manager.fallbackFromCache(callback, key);
            SdkCore.getInstance().getLogger().error(e);
            RecordLogHelper.recordEvent(20005, e.toString(),
                    null, "SolarEngineSDK.GetRemoteConfigService", "startFetchRemoteConfig(" + key + ")",
                    0);
        }
    }
}
