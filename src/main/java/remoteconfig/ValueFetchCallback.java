/*
 * Handles the outcome of one HTTP fetch for the value-with-default API and answers the caller's
 * ValueResultCallback with a value or the supplied default. Failures retry through ValueRetryTask
 * on the manager's executor up to the retry limit, then fall back to the stored value or default.
 * A usable response is cached in PreferenceCache, stored as experiments and used to refresh group
 * ids, then resolved either as the aggregate ALL_PARAMS_KEY through notifyAllResult or as one key
 * through resolveValue. It shares the manager's retryCount, timing fields and lastErrorMessage
 * with every other fetch on that manager.
 */
package remoteconfig;

import static engine.check.EventJsonBuilder.isEmpty;
import static engine.check.EventJsonBuilder.isNotEmpty;
import static engine.check.EventJsonBuilder.isNotNull;
import static engine.check.EventJsonBuilder.isNull;

import app.util.PreferenceCache;
import app.util.RecordLogHelper;

import config.ValueResultCallback;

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

public class ValueFetchCallback implements HttpCallback {

    public final RemoteConfigManager manager;
    public final String key;
    public final Object defaultValue;
    /**
     * The raw callback type and Object default let the manager's generic helpers be called without
     * the caller's type; the unchecked casts happen inside those helpers.
     */
    public final ValueResultCallback callback;

    public ValueFetchCallback(RemoteConfigManager manager, ValueResultCallback callback, String key, Object defaultValue) {
        this.manager = manager;
        this.callback = callback;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void onFailure(HttpRequest request, HttpResponse response) {
        // Zero or negative ruleRetryTimes means 2: failures at retryCount 0 and 1 retry, and the
        // one at 2 falls back, so three attempts are made in all.
        int maxRetry = SdkCore.getInstance().getRemoteConfig().ruleRetryTimes;
        if (maxRetry <= 0) {
            maxRetry = 2;
        }
        // 重试次数用尽后走本地缓存并上报失败
        if (manager.retryCount < maxRetry) {
            manager.executor.submit(new ValueRetryTask(this));
        } else {
            // retryCount is reset to 0 only after the fallback has put it into the report.
            manager.responseTime = System.currentTimeMillis();
            manager.fallbackValue(callback, key, defaultValue);
            manager.retryCount = 0;
            manager.lastErrorMessage = HttpResponse.describe(response);
            RecordLogHelper.recordEvent(20003, response.getMessage(),
                    null, "SolarEngineSDK.GetRemoteConfigService", "onFailed(" + key + ")", maxRetry);
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", HttpResponse.describe(response));
        }
    }

    @Override
    public void onResponse(HttpRequest request, HttpResponse response) {
        // Stamped before any exit so each fallback or resolve below reports a response cost.
        manager.responseTime = System.currentTimeMillis();
        if (isNull(response)) {
            manager.fallbackValue(callback, key, defaultValue);
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", "http response is null");
            return;
        }
        try {
            HttpBody body = response.getBody();
            if (isNull(body)) {
                manager.fallbackValue(callback, key, defaultValue);
                return;
            }
            String content = body.getString();
            if (isEmpty(content)) {
                manager.fallbackValue(callback, key, defaultValue);
                return;
            }
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.GetRemoteConfigService", "get remote config response------:" + content);

            try {
                JSONObject json = new JSONObject(content);
                JSONObject data = json.optJSONObject("data");
                if (isNull(data)) {
                    manager.fallbackValue(callback, key, defaultValue);
                    return;
                }
                String combinationId = data.optString("_combination_id");
                if (isEmpty(combinationId)) {
                    manager.fallbackValue(callback, key, defaultValue);
                    return;
                }

                List<RemoteConfig> configs = ConfigParser.parseConfigs(data);
                JSONArray params = data.optJSONArray("params");
                // The data object is cached only with a non-empty params array, while the
                // combination id is overwritten in every case.
                if (isNotNull(params) && params.length() > 0) {
                    PreferenceCache.putString(RemoteConfigManager.CACHE_KEY_RECEIVED_RESULT, data.toString());
                }
                PreferenceCache.putString(RemoteConfigManager.CACHE_KEY_COMBINATION_ID, combinationId);

                if (configs.size() > 0) {
                    manager.storeExperiments(configs);
                }
                // Reads back either this response or an earlier one that had params, to rebuild
                // the stored group ids.
                String cachedResult = PreferenceCache.getCachedString(RemoteConfigManager.CACHE_KEY_RECEIVED_RESULT, "");
                if (isNotEmpty(cachedResult)) {
                    List<RemoteConfig> savedConfigs = ConfigParser.parseConfigs(new JSONObject(cachedResult));
                    if (savedConfigs.size() > 0) {
                        manager.saveGroupIds(savedConfigs);
                    }
                }

                if (isNotEmpty(key) && isNotNull(callback)) {
                    // The aggregate key answers with all stored values rather than one record; the
                    // configs parsed above are not passed to it.
                    if (key.equals(RemoteConfigManager.ALL_PARAMS_KEY)) {
                        manager.notifyAllResult(defaultValue, callback);
                    } else {
                        manager.resolveValue(key, defaultValue, callback, configs);
                    }
                }
            } catch (JSONException e) {
                manager.fallbackValue(callback, key, defaultValue);
                SdkCore.getInstance().getLogger().error(e);
            }
        } catch (Exception e) {
            manager.fallbackValue(callback, key, defaultValue);
            SdkCore.getInstance().getLogger().error(e);
            RecordLogHelper.recordEvent(20005, e.toString(),
                    null, "SolarEngineSDK.GetRemoteConfigService", "startFetchRemoteConfig(" + key + ")",
                    0);
        }
    }
}
