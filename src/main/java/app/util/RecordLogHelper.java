package app.util;

import android.content.Context;

import engine.build.BuildFlavor;
import engine.check.EventJsonBuilder;
import engine.core.EventDispatcher2;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import engine.model.ExtendedProperties;
import event.store.EventRecord;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordLogHelper {
    public static void logRecord(int recordType, String msg, EventRecord eventRecord, String className, String functionName) {
        if (SdkCore.getInstance().getSdkConfig().recordSwitch != 0) {
            postRecord(buildRecordJson(recordType, msg, eventRecord.trackEventName, eventRecord.eventId, eventRecord.ts, getLogCount(eventRecord), className, functionName, 0));
        }
    }

    public static void addAppInfo(JSONObject properties) {
        try {
            String appKey;
            if (BuildFlavor.getPackageType() == 1) {
                appKey = "APPKEY_PLACEHOLDER_1";
            } else {
                appKey = "APPKEY_PLACEHOLDER_2";
            }

            properties.put("_appkey", appKey);
            properties.put("_source_type", "sdk");
            properties.put("_account_id", SdkCore.getInstance().getAccountInfo().getAccountId());
            properties.put("_visitor_id", SdkCore.getInstance().getAccountInfo().getVisitorId().replace("\u0001", ""));
            properties.put("_session_id", SdkCore.getInstance().getSessionId());
            properties.put("_uuid", SdkCore.getInstance().getExtendedProperties().getUuid());
            if (!SdkCore.getInstance().getSdkConfig().isGdprArea()
                    && !SdkCore.getInstance().getSdkConfig().isCoppaEnabled()
                    && !SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
                properties.put("_android_id", PreferenceCache.getString("android_id"));
                ExtendedProperties extendedProperties = SdkCore.getInstance().getExtendedProperties();
                if (EventJsonBuilder.isNotNull(extendedProperties)) {
                    String oaid = extendedProperties.getOaid();
                    if (EventJsonBuilder.isNotEmpty(oaid)) {
                        properties.put("_oaid", oaid);
                    }
                    String gaid = extendedProperties.getGaid();
                    if (EventJsonBuilder.isNotEmpty(gaid)) {
                        properties.put("_gaid", gaid);
                    }
                }
            }

            try {
                Map<Object, Object> distinctIdMap = SystemInfoUtils.getDistinctIdMap();
                String distinctId = (String) distinctIdMap.get("distinctId");

                int distinctIdType = (int) distinctIdMap.get("distinctIdType");
                if (EventJsonBuilder.isNotEmpty(distinctId)) {
                    properties.put("_distinct_id", distinctId.trim());
                    properties.put("_distinct_id_type", distinctIdType);
                }
            } catch (Exception e) {
                SdkCore.getInstance().getLogger().error(e);
            }

            properties.put("_package_type", BuildFlavor.getPackageType());
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().error(e);
        }
    }

    public static JSONObject buildRecordJson(int type, String recordMsg, String eventName, String eventId, long eventTime, int logCount, String className, String functionName, int retry) {
        JSONObject recordJson = new JSONObject();
        try {
            recordJson.put("user_appkey", SdkCore.getInstance().getAppKey());
            recordJson.put("record_type", type);
            recordJson.put("record_msg", recordMsg);
            recordJson.put("event_name", eventName);
            recordJson.put("event_id", eventId);
            recordJson.put("event_time", eventTime);
            recordJson.put("log_count", logCount);
            recordJson.put("class_name", className);
            recordJson.put("function_name", functionName);
            recordJson.put("install_insert", PreferenceCache.getBooleanOrDefault("install_insert", false));
            recordJson.put("install_send", PreferenceCache.getBooleanOrDefault("install_send", false));
            recordJson.put("install_state", PreferenceCache.getIntOrDefault("install_state", 0));
            recordJson.put("retry", retry);
        } catch (JSONException ignored) {
        }

        return recordJson;
    }

    public static int getLogCount(EventRecord eventRecord) {
        try {
            JSONObject properties = new JSONObject(eventRecord.eventData).optJSONObject("properties");
            if (EventJsonBuilder.isNotNull(properties)) {
                return properties.optInt("_log_count");
            }
        } catch (JSONException ignored) {
        }
        return -1;
    }

    public static void putCustomProperties(JSONObject target, TrackEvent trackEvent) {
        JSONObject customProperties = new JSONObject();
        try {
            JSONObject eventProperties = trackEvent.getCustomProperties();
            if (EventJsonBuilder.isNotNull(eventProperties)) {
                EventJsonBuilder.mergeJson(customProperties, eventProperties);
            }
            target.put("custom_properties", customProperties);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().error(e);
        }
    }

    public static void recordEvent(int type, String msg, TrackEvent trackEvent, String className, String functionName, int retry) {
        try {
            if (SdkCore.getInstance().getSdkConfig().recordSwitch != 0) {
                postRecord(buildRecordJson(type, msg, EventJsonBuilder.isNotNull(trackEvent) ? trackEvent.getEventName() : "", EventJsonBuilder.isNotNull(trackEvent) ? trackEvent.getEventId() : "", EventJsonBuilder.isNotNull(trackEvent) ? trackEvent.getTimestamp() : -1L, EventJsonBuilder.isNotNull(trackEvent) ? trackEvent.getLogCount() : -1, className, functionName, retry));
            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().error(e);
        }
    }

    public static JSONObject copyJson(JSONObject source) {
        JSONObject copy = new JSONObject();
        try {
            if (EventJsonBuilder.isNull(source)) {
                return null;
            }
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                copy.put(next, source.get(next));
            }
            return copy;
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().error(e);
            return copy;
        }
    }

    public static JSONObject buildDeviceProperties(TrackEvent trackEvent) {
        Context context = SdkCore.getInstance().getContext();
        JSONObject recordJson = new JSONObject();
        try {
            recordJson.put("_language", SystemInfoUtils.getLanguage());
            recordJson.put("_locale", SystemInfoUtils.getLocaleString());
            recordJson.put("_time_zone", SystemInfoUtils.getTimezone());
            recordJson.put("_log_count", trackEvent.getLogCount());
            recordJson.put("_manufacturer", PreferenceCache.getString("manufacturer"));
            recordJson.put("_platform", 1);
            recordJson.put("_os_version", PreferenceCache.getString("os_version"));
            recordJson.put("_screen_height", SystemInfoUtils.getScreenHeight(context));
            recordJson.put("_screen_width", SystemInfoUtils.getScreenWidth(context));
            recordJson.put("_density", SystemInfoUtils.getScreenDensity(context));
            recordJson.put("_device_model", PreferenceCache.getString("device_modle"));
            recordJson.put("_device_type", SystemInfoUtils.isTablet(context) ? 2 : 1);
            recordJson.put("_network_type", NetworkUtils.getNetworkStatus(context));
            recordJson.put("_app_version", SystemInfoUtils.getVersionName(context));
            recordJson.put("_app_version_code", String.valueOf(SystemInfoUtils.getVersionCode(context)));
            recordJson.put("_package_name", SystemInfoUtils.getPackageName(context));
            recordJson.put("_app_name", SystemInfoUtils.getAppName(context));
            recordJson.put("_lib", 1);
            recordJson.put("_lib_version", "1.2.8.2");
            recordJson.put("_is_first_time", PreferenceCache.getBooleanOrDefault(trackEvent.getEventName(), true));
            recordJson.put("_is_first_day", PreferenceCache.getBooleanOrDefault("is_frist_day", true));
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().error(e);
        }
        return recordJson;
    }

    public static void postRecord(JSONObject recordJson) {
        if (EventJsonBuilder.isNotNull(recordJson)) {
            EventDispatcher2.getInstance().dispatch(new TrackEvent(EventType.TRACK_EVENT_TYPE_SDK_RECORD, "sesdk_recordLog", null, null, recordJson));
        }
    }
}
