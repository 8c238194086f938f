package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import engine.model.ExtendedProperties;
import event.store.EventRecord;

/**
 * Copies device and advertising identifiers from the shared extended properties into a stored
 * event's JSON and writes the result back into the record.
 */
public class EventPropertyEnricher {

    public static void enrichEvent(EventRecord eventRecord) {
        try {
            ExtendedProperties extendedProperties = SdkCore.getInstance().getExtendedProperties();
            String androidId = extendedProperties.getAndroidId();
            String userAgentValue = extendedProperties.getUserAgent();
            String manufacturer = extendedProperties.getManufacturer();
            String osVersion = extendedProperties.getOsVersion();
            String deviceModel = extendedProperties.getDeviceModel();
            String gaid = extendedProperties.getGaid();
            String uuid = extendedProperties.getUuid();
            String gaidLimit = extendedProperties.getGaidLimitState();

            // A record whose data is not valid JSON throws here, so the JSON is logged and the
            // record keeps its original data unchanged.
            JSONObject json = new JSONObject(eventRecord.eventData);

            // The ad id and the android id are added only outside the GDPR area, COPPA and
            // kids-app modes; the other device fields go in regardless.
            if (EventJsonBuilder.isNotEmpty(gaid) && !SdkCore.getInstance().getSdkConfig().isGdprArea() && !SdkCore.getInstance().getSdkConfig().isCoppaEnabled() && !SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
                json.put("_gaid", gaid);
            }

            if (EventJsonBuilder.isNotEmpty(uuid)) {
                json.put("_uuid", uuid);
            }

            if (EventJsonBuilder.isNotEmpty(userAgentValue)) {
                json.put("_ua", userAgentValue);
            }

            if (EventJsonBuilder.isNotEmpty(androidId) && !SdkCore.getInstance().getSdkConfig().isGdprArea() && !SdkCore.getInstance().getSdkConfig().isCoppaEnabled() && !SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
                json.put("_android_id", androidId);
            }

            if (EventJsonBuilder.isNotEmpty(manufacturer)) {
                json.put("_manufacturer", manufacturer);
            }

            if (EventJsonBuilder.isNotEmpty(osVersion)) {
                json.put("_os_version", osVersion);
            }

            if (EventJsonBuilder.isNotEmpty(deviceModel)) {
                json.put("_device_model", deviceModel);
            }

            // optString returns an empty string when the name is missing, so the equals check
            // below cannot throw on a null name.
            String eventName = json.optString("_event_name");

            JSONObject properties = json.optJSONObject("properties");

            JSONObject customProperties = json.optJSONObject("custom_properties");

            // Install events additionally carry the cached install referrer details
            if (eventName.equals("_appInstall") && EventJsonBuilder.isNotNull(properties)) {
                String installReferrer = PreferenceCache.getCachedString("install_referrer", "");
                if (EventJsonBuilder.isNotEmpty(installReferrer)) {
                    properties.put("_install_referrer", installReferrer);
                }
                long referrerClickTimestamp = PreferenceCache.getLong("referrer_click_timestamp_seconds");
                // A stored value of zero or less means the timestamp was never recorded, so the
                // key is left out.
                if (referrerClickTimestamp > 0) {
                    properties.put("_referrer_click_timestamp_seconds", referrerClickTimestamp);
                }
                long installBeginTimestamp = PreferenceCache.getLong("install_begin_timestamp_seconds");
                if (installBeginTimestamp > 0) {
                    properties.put("_install_begin_timestamp_seconds", installBeginTimestamp);
                }
                long referrerClickServerTimestamp = PreferenceCache.getLong("referrer_click_timestamp_server_seconds");
                if (referrerClickServerTimestamp > 0) {
                    properties.put("_referrer_click_timestamp_server_seconds", referrerClickServerTimestamp);
                }
                long installBeginServerTimestamp = PreferenceCache.getLong("install_begin_timestamp_server_seconds");
                if (installBeginServerTimestamp > 0) {
                    properties.put("_install_begin_timestamp_server_seconds", installBeginServerTimestamp);
                }
                String installVersion = PreferenceCache.getCachedString("install_version", "");
                if (EventJsonBuilder.isNotEmpty(installVersion)) {
                    properties.put("_install_version", installVersion);
                }
                // The instant flag is added only when a referrer or install version is cached, so
                // events without install data carry no default flag.
                if (EventJsonBuilder.isNotEmpty(installVersion) || EventJsonBuilder.isNotEmpty(installReferrer)) {
                    properties.put("_google_play_instant", PreferenceCache.getBoolean("google_play_instant"));
                }
            }

            // The limit state is read from the app-name field of the extended properties, which
            // the ad id fetch sets to "open" or "close".
            if (EventJsonBuilder.isNotNull(customProperties) && !SdkCore.getInstance().getSdkConfig().isGdprArea() && !SdkCore.getInstance().getSdkConfig().isCoppaEnabled() && !SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
                customProperties.put("gaidLimitSolarEngineState", gaidLimit);
            }

            // The nested objects were changed in place, so serialising the root picks up every
            // addition.
            eventRecord.eventData = json.toString();
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().logError(e);
        }
    }
}
