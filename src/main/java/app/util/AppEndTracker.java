package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import engine.check.EventJsonBuilder;
import engine.check.KeyValueManager;
import engine.core.CustomPropertyRegistry;
import engine.core.EventDispatcher2;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import engine.model.AppLifecycleEvent;
import engine.model.RemoteConfig;
import event.store.EventDbManager;
import event.store.EventRecord;

/**
 * Queues or sends the stored app-quit event and builds the data it is restored from.
 */
public class AppEndTracker {

    /**
     * Does nothing when the remote config reports stopped; a missing config is not treated as
     * stopped.
     */
    public static void enqueueAppQuitEvent(String appEndData) {
        RemoteConfig remoteConfig = SdkCore.getInstance().getRemoteConfig();
        if (!EventJsonBuilder.isNotNull(remoteConfig) || !remoteConfig.disableReportEvent) {
            if (!EventJsonBuilder.isNotEmpty(appEndData)) {
                return;
            }
            try {
                JSONObject appEndJson = new JSONObject(appEndData);
                JSONObject json = appEndJson.optJSONObject("trackEventData");
                if (EventJsonBuilder.isNotNull(json)) {
                    String eventId = json.optString("_event_id", "");
                    long ts = json.optLong("_ts");
                    JSONObject properties = json.optJSONObject("properties");
                    // Once the first quit event goes out, the first-time flag for that event type
                    // is cleared in the preferences.
                    if (EventJsonBuilder.isNotNull(properties) && properties.optBoolean("_is_first_time")) {
                        PreferenceCache.putBoolean(EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT.getTypeName(), false);
                    }
                    // In immediate-send mode the event is dispatched directly and is never stored
                    // in the database.
                    if (SdkCore.getInstance().getSdkConfig().isDebugModel()) {
                        TrackEvent trackEvent = new TrackEvent();
                        trackEvent.setTrackEventData(json);
                        trackEvent.setTrackTime(appEndJson.optLong("trackTime"));
                        trackEvent.setUuid(appEndJson.optString("uuid"));
                        trackEvent.setEventType(EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT);
                        EventDispatcher2.getInstance().dispatchTrackEvent(trackEvent);
                        return;
                    }
                    // Otherwise it is stored first and a flush is then requested, so the event
                    // survives if sending fails.
                    EventRecord eventRecord = new EventRecord(json.toString(), eventId, 0, System.currentTimeMillis(), ts, EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT.getTypeName(), 100);
                    EventDbManager.getInstance().insertTrackEvent(eventRecord);
                    EventDispatcher2.getInstance().flush();
                }
            } catch (Exception e) {
                SdkCore.getInstance().getLogger().logError(e);
            }
        }
    }


    /**
     * Stored user properties overwrite any keys of the same name in the target.
     */
    public static void mergeUserProperties(JSONObject target) {
        String cachedString = PreferenceCache.getCachedString("se_user_property", "");
        try {
            JSONObject userProperties = TextUtils.isEmpty(cachedString) ? new JSONObject() : new JSONObject(cachedString);
            Iterator<String> keys = userProperties.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                target.put(next, userProperties.get(next));
            }
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().logError(e);
        }
    }

    /**
     * Builds the app-end payload and saves it as se_appEnd_data so enqueueAppQuitEvent can send it
     * later.
     */
    public static void attachAppEndData(int durationSeconds, TrackEvent trackEvent, boolean isFirstTime, boolean isFirstDay) {
        if (EventJsonBuilder.isNull(trackEvent)) {
            return;
        }
        Context context = SdkCore.getInstance().getContext();
        String eventJson = trackEvent.toString();
        boolean gdprArea = SdkCore.getInstance().getSdkConfig().isGdprArea();
        boolean coppaEnabled = SdkCore.getInstance().getSdkConfig().isCoppaEnabled();
        boolean kidsAppEnabled = SdkCore.getInstance().getSdkConfig().isKidsAppEnabled();
        if (EventJsonBuilder.isNotEmpty(eventJson)) {
            try {
                JSONObject root = new JSONObject(eventJson);
                JSONObject trackEventData = root.optJSONObject("trackEventData");
                if (EventJsonBuilder.isNotNull(trackEventData)) {
                    trackEventData.put("_account_id", SdkCore.getInstance().getAccountInfo().getAccountId());
                    trackEventData.put("_visitor_id", SdkCore.getInstance().getAccountInfo().getVisitorId());
                    if (!gdprArea && !coppaEnabled && !kidsAppEnabled) {
                        String oaid = SdkCore.getInstance().getExtendedProperties().getOaid();
                        if (EventJsonBuilder.isNotEmpty(oaid)) {
                            trackEventData.put("_oaid", oaid);
                        }
                        trackEventData.put("_gaid", SdkCore.getInstance().getExtendedProperties().getGaid());
                    }
                    trackEventData.put("_out", System.currentTimeMillis());
                    JSONObject properties = trackEventData.optJSONObject("properties");
                    if (EventJsonBuilder.isNotNull(properties)) {
                        properties.put("_time_zone", SystemInfoUtils.getTimezone());
                        properties.put("_language", SystemInfoUtils.getLanguage());
                        properties.put("_locale", SystemInfoUtils.getLocaleString());
                        if (EventJsonBuilder.isNotNull(context)) {
                            properties.put("_network_type", NetworkUtils.getNetworkStatus(context));
                        }
                        properties.put("_log_count", SdkCore.getInstance().getLogCount());
                        String channel = SdkCore.getInstance().getAccountInfo().getChannel();
                        if (EventJsonBuilder.isEmpty(channel)) {
                            channel = SystemInfoUtils.getMetaDataString(context, "UMENG_CHANNEL");
                        }
                        properties.put("_channel", channel);
                        // The duration is given in seconds and stored in milliseconds: 12 becomes
                        // 12000.
                        properties.put("_duration", durationSeconds * 1000);
                        properties.put("_is_first_time", isFirstTime);
                        properties.put("_is_first_day", isFirstDay);
                        trackEventData.put("properties", properties);
                    }
                    JSONObject customProperties = trackEventData.optJSONObject("custom_properties");
                    if (EventJsonBuilder.isNotNull(customProperties)) {
                        if (!gdprArea && !coppaEnabled && !kidsAppEnabled) {
                            String oaidLimitState = SdkCore.getInstance().getExtendedProperties().getOaidLimitState();
                            if (EventJsonBuilder.isNotEmpty(oaidLimitState)) {
                                customProperties.put("oaidLimitSolarEngineState", oaidLimitState);
                            }
                            customProperties.put("gaidLimitSolarEngineState", SdkCore.getInstance().getExtendedProperties().getGaidLimitState());
                        }
                        // Registered app-end properties are copied in first, and stored user
                        // properties then override them.
                        EventUtil.copyJson(CustomPropertyRegistry.getInstance().getPropertiesFor(AppLifecycleEvent.AppEnd), customProperties);
                        mergeUserProperties(customProperties);
                        trackEventData.put("custom_properties", customProperties);
                    }
                    root.put("trackEventData", trackEventData);
                    // toString never returns null, so this check always passes.
                    if (EventJsonBuilder.isNotNull(root.toString())) {
                        KeyValueManager.getInstance().putString("se_appEnd_data", root.toString());
                    }
                }
            } catch (JSONException e) {
                SdkCore.getInstance().getLogger().logError(e);
            }
        }
    }
}
