package app.util;

import android.os.Build;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import engine.build.BuildFlavor;
import engine.check.EventJsonBuilder;
import engine.check.OaidLoader;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import engine.model.ExtendedProperties;

public class EventComposer {


    public static void composeEventData(JSONObject eventJson, TrackEvent trackEvent) {
        String internalAppKey;
        String deleteAppKey;
        ExtendedProperties extendedProperties;
        try {
            extendedProperties = SdkCore.getInstance().getExtendedProperties();
            int packageType = BuildFlavor.getPackageType();
            // SDK-internal events are reported under a fixed app key
            if (trackEvent.getEventType() == EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT && trackEvent.getEventName().equals("sdkRCRequestCost")) {
                if (packageType != 1) {
                    internalAppKey = "INTERNAL_APP_KEY_PLACEHOLDER_B";
                } else {
                    internalAppKey = "INTERNAL_APP_KEY_PLACEHOLDER_A";
                }
                eventJson.put("_appkey", internalAppKey);
            } else if (trackEvent.getEventType() == EventType.TRACK_EVENT_TYPE_DELETE && trackEvent.getEventName().equals("_delete")) {
                if (packageType != 1) {
                    deleteAppKey = "INTERNAL_APP_KEY_PLACEHOLDER_B";
                } else {
                    deleteAppKey = "INTERNAL_APP_KEY_PLACEHOLDER_A";
                }
                eventJson.put("_appkey", deleteAppKey);
            } else {
                eventJson.put("_appkey", SdkCore.getInstance().getAppKey());
            }

            eventJson.put("_source_type", "sdk");
            eventJson.put("_account_id", SdkCore.getInstance().getAccountInfo().getAccountId());
            eventJson.put("_visitor_id", SdkCore.getInstance().getAccountInfo().getVisitorId().replace("\u0001", ""));
            eventJson.put("_session_id", SdkCore.getInstance().getSessionId());
            eventJson.put("_uuid", SdkCore.getInstance().getExtendedProperties().getUuid());
            if (!SdkCore.getInstance().getSdkConfig().isGdprArea() && !SdkCore.getInstance().getSdkConfig().isCoppaEnabled() && !SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
                String cachedAdid = PreferenceCache.getCachedString("adid", "");
                if (EventJsonBuilder.isNotEmpty(cachedAdid)) {
                    eventJson.put("_gaid", cachedAdid);
                }
                String androidId = PreferenceCache.getString("android_id");
                if (EventJsonBuilder.isNotEmpty(androidId)) {
                    eventJson.put("_android_id", androidId);
                }
                if (OaidLoader.isOaidPluginPresent()) {
                    String oaid = extendedProperties.getOaid();
                    if (EventJsonBuilder.isNotEmpty(oaid)) {
                        eventJson.put("_oaid", oaid);
                    }
                }
            }
            eventJson.put("_ua", PreferenceCache.getString("ua"));
            try {
                Map<Object, Object> map = SystemInfoUtils.getDistinctIdMap();
                String distinctId = (String) map.get("distinctId");
                int distinctIdType = (int) map.get("distinctIdType");
                if (EventJsonBuilder.isNotEmpty(distinctId)) {
                    eventJson.put("_distinct_id", distinctId.trim());
                    eventJson.put("_distinct_id_type", distinctIdType);
                }
            } catch (Exception e) {
                RecordLogHelper.recordEvent(20005, e.toString(), trackEvent, "SolarEngineSDK.ComposeEventDataUtil", "composeEventData()", 0);
                SdkCore.getInstance().getLogger().logError(e);
            }
            eventJson.put("_build_id", String.valueOf(android.os.Build.ID));
            eventJson.put("_out", trackEvent.getTrackTime());
            eventJson.put("_upt", SystemInfoUtils.getBootTimeMillis());
            eventJson.put("_package_type", BuildFlavor.getPackageType());
            String firstEventCheckId = trackEvent.getFirstEventCheckId();
            if (EventJsonBuilder.isNotEmpty(firstEventCheckId)) {
                eventJson.put("_first_event_check_id", firstEventCheckId);
            }
            String amazonId = extendedProperties.getAmazonId();
            if (EventJsonBuilder.isNotEmpty(amazonId)) {
                eventJson.put("_amazon_id", amazonId);
            }
        } catch (JSONException e) {
            RecordLogHelper.recordEvent(20001, e.toString(), trackEvent, "SolarEngineSDK.ComposeEventDataUtil", "composeEventData()", 0);
            SdkCore.getInstance().getLogger().logError(e);
        }
    }
}
