/*
 * Fetches remote config and A/B experiment data for one key and answers through a callback,
 * falling back to locally stored values. fetchAsync and fetchAsyncWithValue queue work on a
 * single-thread executor; the worker builds a request and hands it to HttpClient with a
 * FetchCallback or ValueFetchCallback, which call back into the resolve and fallback helpers here.
 * Those helpers read values from LocalStore, fill the shared ReportData with timings and the
 * value, and invoke the caller's callback. The report and timing fields are reset at the start of
 * each fetch; retryCount is not, and the callbacks reset it once retries run out.
 */
package remoteconfig;

import static engine.check.EventJsonBuilder.isEmpty;
import static engine.check.EventJsonBuilder.isNotNull;
import static engine.check.EventJsonBuilder.isNull;

import app.settings.report.BaseApiTask;

import app.util.CommonUtil;
import app.util.NetworkUtils;
import app.util.PreferenceCache;

import config.DeviceIdHelper;
import config.LocalStore;
import config.ResultCallback;
import config.ValueResultCallback;

import engine.core.SdkCore;

import event.store.RemoteConfig;

import experiment.ExperimentStore;

import report.ReportData;

import helper.ConfigParser;
import helper.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import http.HttpClient;
import http.HttpRequest;

/**
 * 远程配置服务：获取服务端动态参数和 A/B 实验分组，带本地缓存与降级。
 */
public final class RemoteConfigManager extends BaseApiTask {

    /** 聚合查询保留 key */
    public static final String ALL_PARAMS_KEY = "se_param_key_fetch_all";

    /**
     * Rebuilt at the start of each fetch and filled by fillReport just before it is passed to
     * ConfigParser.report.
     */
    public ReportData report;
    /**
     * Volatile because retry tasks increment it on the executor thread while the HTTP callbacks
     * compare and reset it.
     */
    public volatile int retryCount = 0;
    /**
     * startTime, requestTime, responseTime and lastUpdateTime are epoch milliseconds; 0 in
     * requestTime or responseTime means that stage never happened, and fillReport then reports its
     * cost as 0.
     */
    public long startTime = 0L;
    public long requestTime = 0L;
    public long responseTime = 0L;
    public long lastUpdateTime = 0L;
    public int lastResultCode = -1;
    /**
     * Set from the failed response once retries are exhausted, and copied into the reports that
     * follow.
     */
    public String lastErrorMessage = "";

    // 本地缓存的 key
    public static final String CACHE_KEY_COMBINATION_ID        = "combination_id";
    /**
     * Holds the last data object that had a non-empty params array; it is read back after each
     * response to rebuild the group id lists.
     */
    public static final String CACHE_KEY_RECEIVED_RESULT       = "reciever_result";
    /**
     * This key and the next hold comma-joined group ids for type 1 records and for experiment
     * records, written by saveGroupIds; an empty string means none.
     */
    public static final String CACHE_KEY_GROUP_ID_LIST         = "group_id_list";
    public static final String CACHE_KEY_EXPERIMENT_GROUP_IDS  = "experiments_group_id_list";

    /** 单线程线程池，运行远程配置拉取任务 */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // With a single named thread, queued fetches and retries run one after
                    // another.
                    return new Thread(r, "SE_REMOTE_CONFIG_REPORT");
                }
            });

    /** 网络是否可用 */
    public boolean isNetworkUsable() {
        return NetworkUtils.isNetworkAvailable(DeviceIdHelper.getInstance().getContext());
    }

    /* ===================================================================
     * Public API
     * =================================================================== */

    /**
     * 异步拉取单个参数。进行网络请求，失败走本地缓存，最终通过回调返回结果。
     */
    public void fetchAsync(final String key, final ResultCallback callback) {
        if (isNotNull(executor)) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    fetchWithCallback(key, callback);
                }
            });
        }
    }

    /**
     * 异步拉取单个参数，失败时走本地缓存，缺省返回调用方传入的默认值。
     */
    public <V> void fetchAsyncWithValue(final String key, final V defaultValue, final ValueResultCallback<V> callback) {
        if (isNotNull(executor)) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    fetchWithValueCallback(key, defaultValue, callback);
                }
            });
        }
    }

    /**
     * Runs on the executor: resets the report and timings, answers from cache when offline or when
     * the request can't be built, and otherwise sends the request with a FetchCallback that
     * delivers the result. retryCount is left as it is, so a retry keeps counting.
     */
    private void fetchWithCallback(final String key, final ResultCallback callback) {
        report = new ReportData();
        startTime = System.currentTimeMillis();
        requestTime = 0L;
        responseTime = 0L;

        // Without network the cached value is returned at once; requestTime stays 0, so the
        // report's request and response costs are 0.
        if (!isNetworkUsable()) {
            fallbackFromCache(callback, key);
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", "network is can not use");
            return;
        }

        JSONObject body = RequestBody.build();
        SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", "body:" + body.toString());
        String url = Md5Helper.sign();
        requestTime = System.currentTimeMillis();
        // ruleTimeout is in seconds: 5 becomes 5000 ms, and zero or a negative value falls back to
        // 60000 ms.
        int timeout = SdkCore.getInstance().getRemoteConfig().ruleTimeout;
        if (timeout > 0) {
            timeout *= 1000;
        } else {
            timeout = 60000;
        }

        HttpRequest request = HttpRequest.create().setUrl(url).setTimeout(timeout).setBody(body.toString().replaceAll("\n", ""));
        if (isNull(request)) {
            fallbackFromCache(callback, key);
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", "rc request create failed");
            return;
        }
        HttpClient.getInstance().execute(request, new FetchCallback(this, callback, key));
    }

    /**
     * Same flow as fetchWithCallback, but its fallbacks go through fallbackValue so the caller's
     * default can be returned, and a ValueFetchCallback handles the response.
     */
    private <V> void fetchWithValueCallback(final String key, final V defaultValue, final ValueResultCallback<V> callback) {
        report = new ReportData();
        startTime = System.currentTimeMillis();
        requestTime = 0L;
        responseTime = 0L;

        if (!isNetworkUsable()) {
            fallbackValue(callback, key, defaultValue);
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", "network is can not use");
            return;
        }

        JSONObject body = RequestBody.build();
        SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", "body:" + body.toString());
        String url = Md5Helper.sign();
        requestTime = System.currentTimeMillis();
        int timeout = SdkCore.getInstance().getRemoteConfig().ruleTimeout;
        if (timeout > 0) {
            timeout *= 1000;
        } else {
            timeout = 60000;
        }

        HttpRequest request = HttpRequest.create().setUrl(url).setTimeout(timeout).setBody(body.toString().replaceAll("\n", ""));
        if (isNull(request)) {
            fallbackValue(callback, key, defaultValue);
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.GetRemoteConfigService", "rc request create failed");
            return;
        }
        HttpClient.getInstance().execute(request, new ValueFetchCallback(this, callback, key, defaultValue));
    }

    /* ===================================================================
     * Helpers
     * =================================================================== */

    <V> void notifyAllResult(V defaultValue, ValueResultCallback<V> callback) {
        if (isNull(callback)) {
            return;
        }
        // Answers the aggregate key with everything LocalStore holds, or defaultValue, and records
        // it under ALL_PARAMS_KEY; a null callback skips both the lookup and the report.
        @SuppressWarnings("unchecked")
        V result = (V) LocalStore.getInstance().getAllOrDefault(defaultValue);
        recordResult(ALL_PARAMS_KEY, result);
        callback.onResult(result);
    }

    /**
     * Picks the value for key from the freshly parsed configs, falling back to LocalStore. With no
     * configs it answers from getLocal at once. Otherwise the first record whose name equals key
     * ends the search: a non-null value from getFromRecord is delivered, while a null one, like no
     * match at all, drops through to getLocal. Any exception is logged and answered with null.
     */
    void resolveLocal(String key, ResultCallback callback, List<RemoteConfig> configs) {
        try {
            Object resultObj = null;
            if (configs.size() > 0) {
                for (RemoteConfig record : configs) {
                    if (isNotNull(record) && record.name.equals(key)) {
                        resultObj = LocalStore.getInstance().getFromRecord(record);
                        if (isNotNull(resultObj)) {
                            recordResult(key, resultObj);
                            if (isNotNull(callback)) {
                                callback.onResult(resultObj);
                            }
                        }
                        break;
                    }
                }
            } else {
                resultObj = LocalStore.getInstance().getLocal(key);
                recordResult(key, resultObj);
                if (isNotNull(callback)) {
                    callback.onResult(resultObj);
                }
                return;
            }
            // Reached with resultObj null when no record matched or the matched record gave null,
            // so the caller still gets an answer.
            if (isNull(resultObj)) {
                resultObj = LocalStore.getInstance().getLocal(key);
                recordResult(key, resultObj);
                if (isNotNull(callback)) {
                    callback.onResult(resultObj);
                }
            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().error(e);
            if (isNotNull(callback)) {
                callback.onResult(null);
            }
        }
    }

    <V> void resolveValue(String key, V defaultValue, ValueResultCallback<V> callback, List<RemoteConfig> configs) {
        // Mirrors resolveLocal with defaults: the OrDefault lookups supply defaultValue where
        // nothing is stored, and an exception answers with defaultValue instead of null.
        try {
            Object resultObj = null;
            if (configs.size() <= 0) {
                @SuppressWarnings("unchecked")
                V value = (V) LocalStore.getInstance().getLocalOrDefault(key, defaultValue);
                recordResult(key, value);
                if (isNotNull(callback)) {
                    callback.onResult(value);
                }
                return;
            }

            // For example, with configs named "a" and "b" and key "b", the loop skips "a", asks
            // getFromRecordOrDefault for "b" and stops there, whatever that returns.
            for (RemoteConfig record : configs) {
                if (isNotNull(record) && record.name.equals(key)) {
                    resultObj = LocalStore.getInstance().getFromRecordOrDefault(record, defaultValue);
                    if (isNotNull(resultObj)) {
                        recordResult(key, resultObj);
                        if (isNotNull(callback)) {
                            @SuppressWarnings("unchecked")
                            V typed = (V) resultObj;
                            callback.onResult(typed);
                        }
                    }
                    break;
                }
            }
            if (isNull(resultObj)) {
                resultObj = LocalStore.getInstance().getLocalOrDefault(key, defaultValue);
                recordResult(key, resultObj);
                if (isNotNull(callback)) {
                    @SuppressWarnings("unchecked")
                    V typed = (V) resultObj;
                    callback.onResult(typed);
                }
            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().error(e);
            if (isNotNull(callback)) {
                callback.onResult(defaultValue);
            }
        }
    }

    void storeExperiments(List<RemoteConfig> configs) {
        ExperimentStore.getInstance().saveAll(configs);
    }

    /**
     * lastUpdateTime is stamped before the report is filled, since finalCost and totalCost are
     * measured up to it.
     */
    private void recordResult(String key, Object result) {
        lastUpdateTime = System.currentTimeMillis();
        fillReport(key, result);
        ConfigParser.report(report);
    }

    /**
     * Example: startTime 1000, requestTime 1050, responseTime 1300 and lastUpdateTime 1320 give
     * requestCost 50, responseCost 250, finalCost 20 and totalCost 320. Without a response,
     * finalCost equals totalCost. A non-zero retryCount is reported one lower, so 2 becomes 1.
     */
    private void fillReport(String key, Object result) {
        if (isNotNull(report)) {
            report.resultCode = lastResultCode;
            report.errorMessage = lastErrorMessage;
            report.deviceId = DeviceIdHelper.getInstance().getDeviceId();
            report.retryCount = (retryCount == 0) ? 0 : retryCount - 1;
            report.requestCost = (requestTime == 0L) ? 0L : requestTime - startTime;
            report.responseCost = (responseTime == 0L) ? 0L : responseTime - requestTime;
            report.finalCost = (responseTime == 0L) ? (lastUpdateTime - startTime) : (lastUpdateTime - responseTime);
            report.totalCost = lastUpdateTime - startTime;
            report.key = key;
            report.value = result;
        }
    }

    /**
     * Answers with LocalStore's stored value; with a null callback or an empty key it returns
     * without answering or reporting.
     */
    void fallbackFromCache(ResultCallback callback, String key) {
        if (isNull(callback) || isEmpty(key)) {
            return;
        }
        Object cached = LocalStore.getInstance().getLocal(key);
        recordResult(key, cached);
        callback.onResult(cached);
    }

    @SuppressWarnings("unchecked")
    <V> void fallbackValue(ValueResultCallback<V> callback, String key, V defaultValue) {
        if (isNull(callback) || isEmpty(key)) {
            return;
        }
        // The aggregate key returns LocalStore.getAll as it is, or null if that throws, and unlike
        // notifyAllResult it is not recorded in the report.
        if (key.equals(ALL_PARAMS_KEY)) {
            JSONObject wrapped = null;
            try {
                wrapped = LocalStore.getInstance().getAll();
            } catch (Exception ignored) {
                // ignore
            }
            callback.onResult((V) wrapped);
            return;
        }
        Object cached = LocalStore.getInstance().getLocalOrDefault(key, defaultValue);
        recordResult(key, cached);
        callback.onResult((V) cached);
    }

    /**
     * Collects distinct group ids in first-seen order, type 1 records into one list and experiment
     * records into another; ids "g1", "g1", "g2" give ["g1", "g2"]. Each list goes through
     * ConfigParser.getGroupIds and is stored comma-joined; an empty input or empty result stores
     * an empty string, which clears ids kept from an earlier response.
     */
    void saveGroupIds(List<RemoteConfig> configs) {
        List<String> groupIds = new ArrayList<String>();
        List<String> experimentGroupIds = new ArrayList<String>();
        for (RemoteConfig record : configs) {
            if (!isNotNull(record)) {
                continue;
            }
            if (record.type == 1) {
                if (!groupIds.contains(record.groupId)) {
                    groupIds.add(record.groupId);
                }
            } else if (record.type == ExperimentStore.TYPE_EXPERIMENT) {
                if (!experimentGroupIds.contains(record.groupId)) {
                    experimentGroupIds.add(record.groupId);
                }
            }
        }

        if (groupIds.size() > 0) {
            List<String> groups = ConfigParser.getGroupIds(groupIds);
            if (isNotNull(groups) && groups.size() > 0) {
                PreferenceCache.putString(CACHE_KEY_GROUP_ID_LIST, CommonUtil.joinList(groups, ','));
            } else {
                PreferenceCache.putString(CACHE_KEY_GROUP_ID_LIST, "");
            }
        } else {
            PreferenceCache.putString(CACHE_KEY_GROUP_ID_LIST, "");
        }

        if (experimentGroupIds.size() > 0) {
            List<String> experimentGroups = ConfigParser.getGroupIds(experimentGroupIds);
            if (isNotNull(experimentGroups) && experimentGroups.size() > 0) {
                PreferenceCache.putString(CACHE_KEY_EXPERIMENT_GROUP_IDS, CommonUtil.joinList(experimentGroups, ','));
            } else {
                PreferenceCache.putString(CACHE_KEY_EXPERIMENT_GROUP_IDS, "");
            }
        } else {
            PreferenceCache.putString(CACHE_KEY_EXPERIMENT_GROUP_IDS, "");
        }
    }
}
