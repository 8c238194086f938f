/*
 * Uploads stored tracking events to the report endpoint as a JSON array, either as a batch read
 * from EventDbManager or as one record passed in. flushAsync queues flushEvents on reportExecutor;
 * flushEvents, holding this instance's lock, loads a batch, marks it state 1 and hands it to
 * sendReport. Before sending, each event's JSON is rewritten with a "_si" signature from
 * setSignText and a send_event_duration. For batches, a reply carrying a "status" key marks the
 * rows 2 and deletes them, while failures mark them 3; the install_send and install_state
 * preferences record whether "_appInstall" got through.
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

import engine.check.EventJsonBuilder;
import engine.core.DataCollectionManager;
import engine.core.SdkCore;
import event.store.EventDbManager;
import event.store.EventRecord;
import app.util.HmacUtils;
import app.util.PreferenceCache;
import app.util.RecordLogHelper;
import http.HttpBody;
import http.HttpCallback;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import engine.build.BuildFlavor;

/**
 * Reached only through getInstance, since the constructor is private; flushEvents synchronizes on
 * this single instance, so its monitor serializes batch selection across all report threads.
 */
public final class EventReporter extends BaseApiTask {

    /**
     * Fixed pool of 100 threads, each named "SE_REPORT", that runs the tasks queued by flushAsync;
     * flushes running on several threads still wait for one another on the instance lock in
     * flushEvents.
     */
    public final ExecutorService reportExecutor = Executors.newFixedThreadPool(100, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SE_REPORT");
        }
    });

    private EventReporter() {
        super();
    }

    /**
     * Receives a batch that flushEvents has already marked state 1. The request is only queued
     * here, so the outcome (state 2 plus deletion, or state 3 through onFailed) is applied later
     * from the callback, after flushEvents has released its lock.
     */
    private void sendReport(List<EventRecord> records) {
        // buildSignedEvents rewrites each record's eventData in place and keeps records whose JSON
        // did not parse. A record that fails parsing again here is logged and left out of the
        // body, but it stays in records, so it still gets marked and deleted with the batch.
        List<EventRecord> preparedEvents = buildSignedEvents(records);
        JSONArray body = new JSONArray();
        for (int i = 0; i < preparedEvents.size(); i++) {
            try {
                // Records rejected by isNotNull are skipped without a log, so body can hold fewer
                // entries than records.
                if (EventJsonBuilder.isNotNull(preparedEvents.get(i))) {
                    body.put(new JSONObject(preparedEvents.get(i).eventData));
                }
            } catch (JSONException e) {
                SdkCore.getInstance().getLogger().logException(e);
            }
        }
        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "report data:" + body);

        // When no record yields a JSON object, nothing is sent and nothing updates the batch, so
        // its rows keep state 1.
        if (body.length() > 0) {
            String reportUrl = ApiUrls.reportUrl();
            // receiverTimeout is in seconds. For example, 15 becomes 15000 ms, and zero or a
            // negative value falls back to 60000 ms.
            int timeout = SdkCore.getInstance().getRemoteConfig().receiverTimeout;
            if (timeout > 0) {
                timeout = timeout * 1000;
            } else {
                timeout = 60000;
            }
            HttpRequest httpRequest = HttpRequest.create().setUrl(reportUrl).setTimeout(timeout).setBody(body.toString().replaceAll("\n", ""));
            HttpClient.getInstance().enqueue(httpRequest, new HttpCallback() {
                // On a transport failure, onFailed marks the whole batch state 3 and, if
                // install_send is still false, writes install_state 102 for each "_appInstall"
                // record in it.
                @Override
                public void onFailure(HttpRequest request, HttpResponse response) {
                    // fail
                    onFailed(records, HttpResponse.describe(response));
                    SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", HttpResponse.describe(response));
                }

                // Four checks must pass before the success loop runs: a response, a body, a
                // non-empty body string and a "status" key. Each rejection logs an unsent
                // "_appInstall" directly and again through onFailed, marks the batch state 3 and
                // returns.
                @Override
                public void onResponse(HttpRequest request, HttpResponse response) {
                    if (EventJsonBuilder.isNull(response)) {
                        sendInstallFailedRecord(records, 20003, "http response is null");
                        onFailed(records, "http response is null");
                        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "http response is null");
                        return;
                    }
                    try {
                        HttpBody httpBody = response.getBody();
                        if (EventJsonBuilder.isNull(httpBody)) {
                            sendInstallFailedRecord(records, 20007, "response body is null");
                            onFailed(records, "response body is null");
                            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "response body is null");
                            return;
                        }
                        String resultBody = httpBody.getString();
                        SdkCore.getInstance().getLogger().info("SolarEngineSDK.Api", "event report response : " + resultBody);
                        if (EventJsonBuilder.isEmpty(resultBody)) {
                            sendInstallFailedRecord(records, 20007, "body result is empty");
                            onFailed(records, "body result is empty");
                            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "body result is empty");
                            return;
                        }
                        // Only the presence of "status" is tested; its value is never read, so any
                        // JSON object reply containing it counts as success. A reply that is not a
                        // JSON object throws and is handled by the catch below.
                        JSONObject result_json = new JSONObject(resultBody);
                        if (!result_json.has("status")) {
                            sendInstallFailedRecord(records, 20007, "data object no status");
                            onFailed(records, "data object no status");
                            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "data object no status");
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception while reading or parsing the reply fails the batch the
                        // same way as the explicit checks above.
                        sendInstallFailedRecord(records, 20007, e.toString());
                        onFailed(records, e.toString());
                        RecordLogHelper.recordEvent(20003, e.toString(), null, "SolarEngineSDK.Api", "response body deal()", 0);
                        return;
                    }
                    try {
                        for (EventRecord eventRecord : records) {
                            if (EventJsonBuilder.isNull(eventRecord)) continue;
                            // install_send is re-read on every iteration, so when a batch holds
                            // two "_appInstall" records only the first sets the flags, may request
                            // attribution and logs 20006.
                            boolean installSent = PreferenceCache.getBooleanOrDefault("install_send", false);
                            if (eventRecord.trackEventName.equals("_appInstall") && !installSent) {
                                PreferenceCache.putBoolean("install_send", true);
                                PreferenceCache.putInt("install_state", 202);
                                String attribution = PreferenceCache.getCachedString("attribution_cache", "");
                                // Attribution is requested only when no cached attribution string
                                // exists, and first_request_attr_time is stored just before that
                                // request.
                                if (EventJsonBuilder.isEmpty(attribution)) {
                                    PreferenceCache.putLong("first_request_attr_time", System.currentTimeMillis());
                                    DataCollectionManager.getInstance().requestAttribution();
                                }
                                RecordLogHelper.logRecord(20006, "appinstall_send_success", eventRecord, "SolarEngineSDK.Api", "sendReport()");
                            }
                        }
                        // success
                        SdkCore.getInstance().getLogger().info("SolarEngineSDK.Api", "event report success!");
                        // Rows are marked state 2 before they are removed, so if deleteEvents
                        // throws they stay in the store with state 2.
                        markEventsUploaded(records);
                        deleteEvents(records);
                    } catch (Exception e) {
                        // An exception in the loop above, for example from a record whose
                        // trackEventName is null, skips both marking and deletion, so the rows
                        // keep state 1 and onFailed is not called.
                        sendInstallFailedRecord(records, 20007, e.toString());
                        RecordLogHelper.recordEvent(20005, e.toString(), null, "SolarEngineSDK.Api", "response deal cause exception", 0);
                        SdkCore.getInstance().getLogger().logException(e);
                    }
                }
            });
        } else {
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "request body length must be > 0");
        }
    }

    /**
     * Sends one record at once without reading or updating EventDbManager: failures are only
     * logged, and success only updates the install preferences and may request attribution.
     */
    public void reportEvent(EventRecord eventRecord) {
        if (EventJsonBuilder.isNull(eventRecord)) return;
        JSONArray body;
        // Takes no lock: the caller (EventDbManager.insertTrackEvent) holds the store, which
        // flushEvents takes while holding this instance.
        EventRecord preparedEvent = prepareEvent(eventRecord);
        // prepareEvent returns null only for a null record; on a JSON error it returns the record
        // unsigned, which then fails again at the parse below and leaves body empty, so nothing is
        // sent.
        if (EventJsonBuilder.isNull(preparedEvent)) return;
        body = new JSONArray();
        try {
            body.put(new JSONObject(preparedEvent.eventData));
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
        SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "report data:" + body);
        if (body.length() > 0) {
            String reportUrl = ApiUrls.reportUrl();
            int timeout = SdkCore.getInstance().getRemoteConfig().receiverTimeout;
            if (timeout > 0) {
                timeout = timeout * 1000;
            } else {
                timeout = 60000;
            }
            HttpRequest httpRequest = HttpRequest.create().setUrl(reportUrl).setTimeout(timeout).setBody(body.toString().replaceAll("\n", ""));
            HttpClient.getInstance().enqueue(httpRequest, new HttpCallback() {
                // Unlike sendReport, a failure here changes no stored state and writes no record
                // log, only the debug line.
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
                        HttpBody httpBody = response.getBody();
                        if (EventJsonBuilder.isNull(httpBody)) {
                            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "response body is null");
                            return;
                        }
                        String resultBody = httpBody.getString();
                        SdkCore.getInstance().getLogger().info("SolarEngineSDK.Api", "event report response : " + resultBody);
                        if (EventJsonBuilder.isEmpty(resultBody)) {
                            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "body result is empty");
                            return;
                        }
                        JSONObject result_json = new JSONObject(resultBody);
                        // Same success test as in sendReport: a "status" key must exist and its
                        // value is ignored.
                        if (!result_json.has("status")) {
                            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "data object no status");
                            return;
                        }
                    } catch (Exception e) {
                        SdkCore.getInstance().getLogger().logException(e);
                        return;
                    }
                    try {
                        // eventRecord and preparedEvent are the same object, because prepareEvent
                        // rewrites the record in place and returns it.
                        boolean installSent = PreferenceCache.getBooleanOrDefault("install_send", false);
                        if (eventRecord.trackEventName.equals("_appInstall") && !installSent) {
                            PreferenceCache.putBoolean("install_send", true);
                            PreferenceCache.putInt("install_state", 202);
                            String attribution = PreferenceCache.getCachedString("attribution_cache", "");
                            if (EventJsonBuilder.isEmpty(attribution)) {
                                //记录首次进行归因请求时间
                                PreferenceCache.putLong("first_request_attr_time", System.currentTimeMillis());
                                //主动上报安装成功后进行归因查询
                                DataCollectionManager.getInstance().requestAttribution();
                            }
                            RecordLogHelper.logRecord(20006, "appinstall_send_success", eventRecord, "SolarEngineSDK.Api", "sendReport()");
                        }
                        // success
                        SdkCore.getInstance().getLogger().info("SolarEngineSDK.Api", "event report success!");
                    } catch (Exception e) {
                        SdkCore.getInstance().getLogger().logException(e);
                    }
                }
            });
        } else {
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", "request body length must be > 0");
        }
    }

    /**
     * appInstall selects the source: queryAppInstallEvents, or trimTrackEvents(100) followed by
     * queryPendingTrackEvents(100). The query and the state-1 update both run under this
     * instance's lock, so two flushes never select rows at the same time; the lock is released
     * once sendReport has queued the request.
     */
    private void flushEvents(boolean appInstall) {
        synchronized (this) {
            List<EventRecord> eventRecords = new ArrayList<EventRecord>();
            List<EventRecord> trackEvents;
            if (appInstall) {
                trackEvents = EventDbManager.getInstance().queryAppInstallEvents();
            } else {
                // 先清理老数据
                EventDbManager.getInstance().trimTrackEvents(100);
                // 查询待发送的事件
                trackEvents = EventDbManager.getInstance().queryPendingTrackEvents(100);
            }
            // The query result is copied into a list owned by this call, which sendReport and its
            // callback then keep.
            if (trackEvents.size() > 0) {
                eventRecords.addAll(trackEvents);
            }
            if (eventRecords.size() > 0) {
                // 标记事件正在发送
                EventDbManager.getInstance().updateTrackEventStates(eventRecords, 1);
                sendReport(eventRecords);
            }
        }
    }

    /**
     * Does nothing for a null or empty list; the only caller runs it right after the batch was
     * marked state 2.
     */
    private void deleteEvents(List<EventRecord> eventRecords) {
        if (EventJsonBuilder.isNotNull(eventRecords) && eventRecords.size() > 0) {
            EventDbManager.getInstance().removeTrackEvents(eventRecords);
        }
    }

    /**
     * Does nothing once install_send is true, so a later failure never undoes a successful install
     * send. Otherwise each "_appInstall" record sets install_send false and install_state 102 and
     * is logged with the given code and description; other records are ignored.
     */
    private void sendInstallFailedRecord(List<EventRecord> records, int code, String desc) {
        if (EventJsonBuilder.isNotNull(records) && records.size() > 0) {
            boolean installSend = PreferenceCache.getBooleanOrDefault("install_send", false);
            if (installSend) return;
            for (EventRecord eventRecord : records) {
                if (eventRecord.trackEventName.equals("_appInstall")) {
                    PreferenceCache.putBoolean("install_send", false);
                    PreferenceCache.putInt("install_state", 102);
                    RecordLogHelper.logRecord(code, desc, eventRecord, "SolarEngineSDK.Api", "sendInstallFailedRecord()");
                }
            }
        }
    }


    /**
     * 为事件生成签名 _si 并记录发送耗时
     *
     * @param eventRecords 待处理的数据
     * @return 处理后的事件列表
     */
    private List<EventRecord> buildSignedEvents(List<EventRecord> eventRecords) {
        // Returns the same record objects in input order, one per input, each with eventData
        // replaced; a record whose eventData does not parse is logged with code 20001 and added
        // unchanged.
        List<EventRecord> signedEvents = new ArrayList<EventRecord>();
        for (EventRecord item : eventRecords) {
            try {
                JSONObject jsonObject = new JSONObject(item.eventData);
                String si = setSignText(jsonObject);
                String eventName = jsonObject.optString("_event_name");
                // optLong gives 0 when "_ts" is missing, so the duration computed below becomes
                // the current epoch time in milliseconds.
                long ts = jsonObject.optLong("_ts");
                JSONObject propertiesObj = jsonObject.optJSONObject("properties");

                // "_si" is added only when setSignText returned a non-empty string and a
                // "properties" object exists; the revenue record with code 20025 is written only
                // for "_appImp" events that got a signature.
                if (EventJsonBuilder.isNotEmpty(si) && EventJsonBuilder.isNotNull(propertiesObj)) {
                    //添加至事件上报属性
                    propertiesObj.put("_si", si);
                    //记录广告展示事件的收益信息
                    if (EventJsonBuilder.isNotEmpty(eventName) && eventName.equals("_appImp")) {
                        JSONObject revenueObj = buildRevenueEvent(jsonObject, propertiesObj);
                        if (EventJsonBuilder.isNotNull(revenueObj))
                            RecordLogHelper.recordEvent(20025, revenueObj.toString(), null, "SolarEngineSDK.Api", "setSignText()", 0);
                    }
                }
                //记录事件发送耗时
                JSONObject customObj = jsonObject.optJSONObject("custom_properties");
                // An existing custom_properties object is updated in place, otherwise a new one is
                // attached, so every parsed event leaves with send_event_duration set; for
                // example, "_ts" 1000 and a clock of 1500 give 500.
                if (EventJsonBuilder.isNotNull(customObj)) {
                    //添加至自定义属性
                    customObj.put("send_event_duration", System.currentTimeMillis() - ts);
                } else {
                    //添加至自定义属性
                    JSONObject cusObj = new JSONObject();
                    cusObj.put("send_event_duration", System.currentTimeMillis() - ts);
                    jsonObject.put("custom_properties", cusObj);
                }
                // 替换发送事件Json字符串
                item.eventData = jsonObject.toString();
                signedEvents.add(item);
            } catch (JSONException e) {
                //中间数据-数据异常
                RecordLogHelper.recordEvent(20001, e.toString(), null, "SolarEngineSDK.Api", "setSignText()", 0);
                signedEvents.add(item);
            }
        }
        return signedEvents;
    }

    /**
     * 为单个事件生成签名 _si 并记录发送耗时
     *
     * @param event 待处理的数据
     * @return 处理后的事件
     */
    private EventRecord prepareEvent(EventRecord event) {
        if (EventJsonBuilder.isNull(event)) return null;
        try {
            // Same signing and duration steps as buildSignedEvents, without the "_appImp" revenue
            // record; a parse failure is only logged and the record is returned untouched.
            JSONObject jsonObject = new JSONObject(event.eventData);
            String si = setSignText(jsonObject);
            long ts = jsonObject.optLong("_ts");
            JSONObject propertiesObj = jsonObject.optJSONObject("properties");
            if (EventJsonBuilder.isNotEmpty(si) && EventJsonBuilder.isNotNull(propertiesObj)) {
                //添加至事件上报属性
                propertiesObj.put("_si", si);
            }
            //记录事件发送耗时
            JSONObject customObj = jsonObject.optJSONObject("custom_properties");
            if (EventJsonBuilder.isNotNull(customObj)) {
                //添加至自定义属性
                customObj.put("send_event_duration", System.currentTimeMillis() - ts);
            } else {
                //添加至自定义属性
                JSONObject cusObj = new JSONObject();
                cusObj.put("send_event_duration", System.currentTimeMillis() - ts);
                jsonObject.put("custom_properties", cusObj);
            }
            // 替换发送事件Json字符串
            event.eventData = jsonObject.toString();
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
        return event;
    }

    /**
     * 构造包含事件ID、货币类型和广告eCPM的JsonObject
     *
     * @param eventJsonObj 事件公共参数Json
     * @param propertiesObj SDK要上报的属性Json
     * @return 收益信息的JsonObject
     */
    private JSONObject buildRevenueEvent(JSONObject eventJsonObj, JSONObject propertiesObj) {
        try {
            // propertiesObj is not checked here; the only caller passes it after its own non-null
            // check.
            if (EventJsonBuilder.isNotNull(eventJsonObj)) {
                //事件唯一标识
                String eventId = eventJsonObj.optString("_event_id");
                //广告货币类型
                String currencyType = propertiesObj.optString("_currency_type");
                // A missing "_ad_ecpm" makes optDouble return NaN, which JSONObject.put rejects
                // with a JSONException; the empty catch then yields null and no revenue record is
                // written. Missing "_event_id" or "_currency_type" become empty strings.
                double adECPM = propertiesObj.optDouble("_ad_ecpm");
                JSONObject revenueObj = new JSONObject();
                revenueObj.put("_event_id", eventId);
                revenueObj.put("_currency_type", currencyType);
                revenueObj.put("_ad_ecpm", adECPM);
                return revenueObj;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 签名方式：
     * 参与签名参数为_account_id、_appkey、_distinct_id、_event_id、_event_name、_session_id、_ts、_visitor_id
     * 将需要上报的字段按照 key1=value1&key2=value2 的形式拼接起来，再计算签名。
     *
     * @param jsonObject 公共属性及扩展属性
     * @return si
     */
    private String setSignText(JSONObject jsonObject) {
        StringBuilder sb = null;
        try {
            // Pairs are written as key=value followed by "&" in a fixed order, and empty fields
            // are omitted. For example, appkey "k", event id "e", name "n" and "_ts" 1000 with
            // every other field empty give "_appkey=k&_event_id=e&_event_name=n&_ts=1000&".
            sb = new StringBuilder();
            int eventType = jsonObject.optInt("_event_type");
            String eventName = jsonObject.optString("_event_name");
            String eventId = jsonObject.optString("_event_id");
            String distinctId = jsonObject.optString("_distinct_id");
            String sessionId = jsonObject.optString("_session_id");
            String visitorId = jsonObject.optString("_visitor_id");
            String accountId = jsonObject.optString("_account_id");
            long ts = jsonObject.optLong("_ts");
            if (EventJsonBuilder.isNotEmpty(accountId)) {
                sb.append("_account_id");
                sb.append("=");
                sb.append(accountId);
                sb.append("&");
            }
            String appKey = "";
            // For event type -1 named "sdkRCRequestCost", the key is a constant chosen by
            // BuildFlavor.getPackageType() instead of the event's own "_appkey".
            if (eventType == -1 && eventName.equals("sdkRCRequestCost")) {
                if (BuildFlavor.getPackageType() == 1) {
                    appKey = "YOUR_APP_KEY_FLAVOR_1";
                } else {
                    appKey = "YOUR_APP_KEY_DEFAULT";
                }
            } else {
                appKey = jsonObject.optString("_appkey");
            }
            if (EventJsonBuilder.isNotEmpty(appKey)) {
                sb.append("_appkey");
                sb.append("=");
                sb.append(appKey);
                sb.append("&");
            }
            if (EventJsonBuilder.isNotEmpty(distinctId)) {
                sb.append("_distinct_id");
                sb.append("=");
                sb.append(distinctId);
                sb.append("&");
            }
            if (EventJsonBuilder.isNotEmpty(eventId)) {
                sb.append("_event_id");
                sb.append("=");
                sb.append(eventId);
                sb.append("&");
            }
            if (EventJsonBuilder.isNotEmpty(eventName)) {
                sb.append("_event_name");
                sb.append("=");
                sb.append(eventName);
                sb.append("&");
            }
            if (EventJsonBuilder.isNotEmpty(sessionId)) {
                sb.append("_session_id");
                sb.append("=");
                sb.append(sessionId);
                sb.append("&");
            }
            // "_ts" is always written, as 0 when missing, and keeps its "&"; "_visitor_id" is the
            // only pair written without one, so the string ends in "&" whenever the visitor id is
            // empty.
            sb.append("_ts");
            sb.append("=");
            sb.append(ts);
            sb.append("&");
            if (EventJsonBuilder.isNotEmpty(visitorId)) {
                sb.append("_visitor_id");
                sb.append("=");
                sb.append(visitorId);
            }
        } catch (Exception e) {
            sb = null;
            RecordLogHelper.recordEvent(20005, e.toString(), null, "SolarEngineSDK.Api", "setSignText()", 0);
            SdkCore.getInstance().getLogger().debug("SolarEngineSDK.Api", e.toString());
        }
        // After an exception the builder is discarded and "" is returned, which both callers treat
        // as no signature; otherwise the text is passed with HmacUtils.getSeedString() to
        // HmacUtils.hmacMd5Hex.
        if (EventJsonBuilder.isNull(sb)) return "";
        return HmacUtils.hmacMd5Hex(new String(sb), HmacUtils.getSeedString());
    }

    /**
     * State 2 is set only from sendReport's success path, just before deleteEvents.
     */
    private void markEventsUploaded(List<EventRecord> eventRecords) {
        if (EventJsonBuilder.isNotNull(eventRecords) && eventRecords.size() > 0) {
            EventDbManager.getInstance().updateTrackEventStates(eventRecords, 2);
        }
    }

    /**
     * Marks the whole batch state 3, including records that were left out of the body. The try
     * stops a logging or store exception from leaving the HTTP callback, but an exception in the
     * first two steps skips the state update.
     */
    private void onFailed(List<EventRecord> records, String errorMessage) {
        try {
            sendInstallFailedRecord(records, 20007, errorMessage);
            RecordLogHelper.recordEvent(20003, errorMessage, null, "SolarEngineSDK.Api", "onFailed()", 0);
            //将事件状态更新为上报失败
            EventDbManager.getInstance().updateTrackEventStates(records, 3);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    /**
     * 异步上报数据库中待发送的事件
     */
    public void flushAsync(final boolean appInstall) {
        // Returns at once; the Future from submit is discarded, so an exception thrown by
        // flushEvents does not reach the caller.
        reportExecutor.submit(new Runnable() {
            @Override
            public void run() {
                flushEvents(appInstall);
            }
        });
    }

    public static EventReporter getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The instance is created when this holder class is first initialised, which the JVM performs
     * once even under concurrent first calls; the field is public, so it can also be read without
     * getInstance.
     */
    public static final class InstanceHolder {
        public static final EventReporter instance = new EventReporter();

        public static EventReporter getInstance() {
            return instance;
        }
    }
}
