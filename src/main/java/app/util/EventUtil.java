/*
 * Assembles the JSON pieces of a tracked event from shared SDK state in SdkCore, the preference
 * cache and the event itself. buildProperties produces the device, app, experiment, consent and
 * first-occurrence fields. putEventFields writes "custom_properties" by layering cached user
 * properties, lifecycle properties, the event's own properties and consent-gated identifier limit
 * states. putProperties and addLimitStates write copies into a caller's event object.
 * buildProperties reads the per-event first-time flag that markEventSent later clears, so
 * properties must be built before the event is marked sent if its first occurrence is to report
 * true.
 */
package app.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import engine.cache.CacheStrategy;
import engine.check.EventJsonBuilder;
import engine.check.KeyValueManager;
import engine.check.OaidLoader;
import engine.core.CustomPropertyRegistry;
import engine.core.KeyValue;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import engine.model.AppLifecycleEvent;
import engine.model.ExtendedProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventUtil {
    /**
     * Event types whose "_is_first_day" comes from the launch first-day window instead of the
     * cached "is_frist_day" flag; see buildProperties.
     */
    public static final List<EventType> firstDayWindowEventTypes = new ArrayList<EventType>() {
        {
            this.add(EventType.TRACK_EVENT_TYPE_APPLICATION_START);
            this.add(EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL);
            this.add(EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE);
            this.add(EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION);
        }
    };

    /**
     * The only keys taken from the second object when mergeJson is called with onlyPayParam set.
     */
    public static final List<String> payPropertyKeys = new ArrayList<String>() {
        {
            this.add("_pay_amount");
            this.add("_currency_type");
        }
    };

    /**
     * Shallow merge in which extra overwrites base on shared keys. With onlyPayParam, only the
     * payment keys of extra are taken, so base {"a":1} and extra {"a":2,"_pay_amount":9} give
     * {"a":1,"_pay_amount":9}. The result is null only when both inputs are null; a single null
     * side just contributes nothing.
     */
    public static JSONObject mergeJson(JSONObject base, JSONObject extra, boolean onlyPayParam) {
        JSONObject result = new JSONObject();
        try {
            if (EventJsonBuilder.isNull(base) && EventJsonBuilder.isNull(extra)) {
                return null;
            }

            if (!EventJsonBuilder.isNull(base)) {
                Iterator<String> it = base.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    result.put(key, base.get(key));
                }
            }

            if (!EventJsonBuilder.isNull(extra)) {
                Iterator<String> it = extra.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (onlyPayParam) {
                        if (payPropertyKeys.contains(key)) {
                            result.put(key, extra.get(key));
                        }
                    } else {
                        result.put(key, extra.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSONException, the partly built result is still returned after logging.
            SdkCore.getInstance().getLogger().logException(e);
        }
        return result;
    }

    /**
     * Shallow copy of every key of source into result, overwriting keys already there. A null
     * source changes nothing. result must be non-null whenever source has keys.
     */
    public static void copyJson(JSONObject source, JSONObject result) {
        try {
            if (EventJsonBuilder.isNull(source)) {
                return;
            }

            Iterator<String> it = source.keys();
            while (it.hasNext()) {
                String key = it.next();
                result.put(key, source.get(key));
            }
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    /**
     * Collects the environment fields for one event. On a JSONException, the fields added so far
     * are logged and returned, so the object can be incomplete.
     */
    public static JSONObject buildProperties(TrackEvent trackEvent) {
        Context context = SdkCore.getInstance().getContext();
        JSONObject extras = new JSONObject();

        try {
            extras.put("_language", SystemInfoUtils.getLanguage());
            extras.put("_locale", SystemInfoUtils.getLocaleString());
            extras.put("_time_zone", SystemInfoUtils.getTimezone());
            // The log count comes from the event itself, not from global state.
            extras.put("_log_count", trackEvent.getLogCount());
            extras.put("_manufacturer", PreferenceCache.getString("manufacturer"));
            extras.put("_platform", 1);
            extras.put("_os_version", PreferenceCache.getString("os_version"));
            extras.put("_screen_height", SystemInfoUtils.getScreenHeight(context));
            extras.put("_screen_width", SystemInfoUtils.getScreenWidth(context));
            extras.put("_density", SystemInfoUtils.getScreenDensity(context));
            extras.put("_device_model", PreferenceCache.getString("device_modle"));
            // Tablets are reported as 2 and all other devices as 1.
            extras.put("_device_type", SystemInfoUtils.isTablet(context) ? 2 : 1);
            int networkType = NetworkUtils.getNetworkStatus(context);

            extras.put("_network_type", networkType);
            extras.put("_app_version", SystemInfoUtils.getVersionName(context));
            // The version code is sent as a string, while most numeric fields here stay numbers.
            extras.put("_app_version_code", String.valueOf(SystemInfoUtils.getVersionCode(context)));
            extras.put("_package_name", SystemInfoUtils.getPackageName(context));
            extras.put("_app_name", SystemInfoUtils.getAppName(context));
            String channel = SdkCore.getInstance().getAccountInfo().getChannel();
            // The account channel wins. An empty one falls back to a manifest meta-data value.
            if (EventJsonBuilder.isEmpty(channel)) {
                channel = SystemInfoUtils.getMetaDataString(context, "UMENG_CHANNEL");
            }
            extras.put("_channel", channel);
            extras.put("_lib", 1);
            extras.put("_lib_version", "1.2.8.2");
            // The SDK type key and the sub-library version are each written only when non-empty.
            KeyValue keyValuePair = SdkCore.getInstance().getSdkTypeInfo();
            if (EventJsonBuilder.isNotNull(keyValuePair)) {
                String key = keyValuePair.getKey();
                if (EventJsonBuilder.isNotEmpty(key)) {
                    extras.put("_sdk_type", key);
                }

                String value = keyValuePair.getValue();
                if (EventJsonBuilder.isNotEmpty(value)) {
                    extras.put("_sub_lib_version", value);
                }
            }

            // Experiment ids are read from cached strings and added only when the cache holds
            // something.
            String combination_id = PreferenceCache.getCachedString("combination_id", "");
            if (!EventJsonBuilder.isEmpty(combination_id)) {
                extras.put("_combination_id", combination_id);
            }

            String groupCache = PreferenceCache.getCachedString("group_id_list", "");
            if (!EventJsonBuilder.isEmpty(groupCache)) {
                // A cached comma-separated id list becomes a JSON array of strings, e.g. "7,9"
                // gives ["7","9"].
                JSONArray jsonArray = CommonUtil.splitToJsonArray(groupCache);
                if (EventJsonBuilder.isNotNull(jsonArray)) {
                    extras.put("_group_id_list", jsonArray);
                }
            }

            String expCache = PreferenceCache.getCachedString("experiments_group_id_list", "");
            if (!EventJsonBuilder.isEmpty(expCache)) {
                JSONArray jsonArray = CommonUtil.splitToJsonArray(expCache);
                if (EventJsonBuilder.isNotNull(jsonArray)) {
                    extras.put("_experiment_group_id_list", jsonArray);
                }
            }

            EventType eventType = trackEvent.getEventType();
            if (eventType == EventType.TRACK_EVENT_TYPE_TIMER_EVENT) {
                // Timer duration is milliseconds since boot now, minus the start value stored
                // under the event name. With no stored start, the default 0 makes the duration the
                // whole time since boot. For example, a start of 5000 and a current 12000 give
                // 7000.
                long currentBootTime = SystemClock.elapsedRealtime();
                long startBootTime = KeyValueManager.getInstance().getLong(trackEvent.getEventName(), 0);
                long duration = currentBootTime - startBootTime;
                extras.put("_duration", duration);
            } else if (eventType == EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT) {
                // Quit events carry a duration already computed on the event.
                extras.put("_duration", (trackEvent.getDuration()));
            }

            // Debug mode forces both first-occurrence fields to true, whatever the cache holds.
            if (SdkCore.getInstance().getSdkConfig().isDebugModel()) {
                extras.put("_is_first_time", true);
                extras.put("_is_first_day", true);
            } else {
                if (!firstDayWindowEventTypes.contains(eventType)) {
                    // The first-time flag is stored per event name and reads true until
                    // clearFirstTimeFlag sets it to false.
                    extras.put("_is_first_time", PreferenceCache.getBooleanOrDefault(trackEvent.getEventName(), true));
                    extras.put("_is_first_day", PreferenceCache.getBooleanOrDefault("is_frist_day", true));
                } else {
                    extras.put("_is_first_time", PreferenceCache.getBooleanOrDefault(trackEvent.getEventName(), true));
                    long firstDayStartTimestamp = SdkCore.getInstance().getLaunchInfo().getFirstDayStartTime();
                    long firstDayEndTimestamp = SdkCore.getInstance().getLaunchInfo().getFirstDayEndTime();
                    long currentTimestamp = trackEvent.getTimestamp();
                    // The window bounds are inclusive. With start 1000 and end 2000, timestamps
                    // 1000 and 2000 count as the first day and 2001 does not.
                    extras.put("_is_first_day", currentTimestamp >= firstDayStartTimestamp && currentTimestamp <= firstDayEndTimestamp);
                }
            }

            CacheStrategy idStrategy = SdkCore.getInstance().getCacheStrategy();
            // Each custom id object is added only when the strategy returns one.
            if (EventJsonBuilder.isNotNull(idStrategy)) {
                JSONObject customId = idStrategy.getCustomId();
                if (EventJsonBuilder.isNotNull(customId)) {
                    extras.put("_custom_id", customId);
                }

                JSONObject eventCustomId = idStrategy.getEventCustomId();
                if (EventJsonBuilder.isNotNull(eventCustomId)) {
                    extras.put("_event_custom_id", eventCustomId);
                }

                JSONObject userCustomId = idStrategy.getUserCustomId();
                if (EventJsonBuilder.isNotNull(userCustomId)) {
                    extras.put("_user_custom_id", userCustomId);
                }
            }


            // GDPR, COPPA and kids-app flags are always written. The two ad consent Booleans are
            // tri-state: null means unset, and their keys are then left out.
            extras.put("_isGDPRArea", SdkCore.getInstance().getSdkConfig().isGdprArea());
            Boolean adPersonalizationEnabled = SdkCore.getInstance().getSdkConfig().getAdPersonalizationEnabled();
            if (EventJsonBuilder.isNotNull(adPersonalizationEnabled)) {
                extras.put("_ad_personalization_enabled", adPersonalizationEnabled);
            }
            Boolean adUserDataEnabled = SdkCore.getInstance().getSdkConfig().getAdUserDataEnabled();
            if (EventJsonBuilder.isNotNull(adUserDataEnabled)) {
                extras.put("_ad_user_data_enabled", adUserDataEnabled);
            }
            extras.put("_coppa_enabled", SdkCore.getInstance().getSdkConfig().isCoppaEnabled());
            extras.put("_kidsapp_enabled", SdkCore.getInstance().getSdkConfig().isKidsAppEnabled());
            ExtendedProperties props = SdkCore.getInstance().getExtendedProperties();
            if (EventJsonBuilder.isNotNull(props)) {
                // The install referrer and the turl id are added only for install events. The turl
                // id also needs the type name "_appInstall".
                if (trackEvent.getEventType() == EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL) {
                    String meta_install_referrer = props.getMetaInstallReferrer();
                    if (EventJsonBuilder.isNotEmpty(meta_install_referrer)) {
                        extras.put("_meta_install_referrer", meta_install_referrer);
                    }

                    if (trackEvent.getEventType().getName().equals("_appInstall")) {
                        String turlID = SdkCore.getInstance().getExtendedProperties().getTurlId();
                        if (EventJsonBuilder.isNotEmpty(turlID)) {
                            extras.put("_turl_id", turlID);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
        return extras;
    }

    /**
     * Builds "custom_properties" in layers: cached user properties first, then copyJson overwrites
     * with the properties registered for the start, quit or install lifecycle event, then the
     * event's own custom properties are merged in. The object is written to eventBase only at the
     * end. Any exception, such as a malformed cached user property string, is only logged and
     * leaves "custom_properties" unset.
     */
    public static void putEventFields(JSONObject eventBase, TrackEvent trackEvent) {
        JSONObject properties = new JSONObject();
        try {
            String userPropertyJson = PreferenceCache.getCachedString("se_user_property", "");
            JSONObject userProperties;
            // The user properties are cached as one JSON string; an empty string means there are
            // none.
            if (TextUtils.isEmpty(userPropertyJson)) {
                userProperties = new JSONObject();
            } else {
                userProperties = new JSONObject(userPropertyJson);
            }
            Iterator<String> iterator = userProperties.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                properties.put(key, userProperties.get(key));
            }

            // Event types other than start, quit and install get no lifecycle properties.
            switch (trackEvent.getEventType()) {
                case TRACK_EVENT_TYPE_APPLICATION_START:
                    copyJson(CustomPropertyRegistry.getInstance().getProperties(AppLifecycleEvent.AppStart), properties);
                    break;
                case TRACK_EVENT_TYPE_APPLICATION_QUIT:
                    copyJson(CustomPropertyRegistry.getInstance().getProperties(AppLifecycleEvent.AppEnd), properties);
                    break;
                case TRACK_EVENT_TYPE_APPLICATION_INSTALL:
                    copyJson(CustomPropertyRegistry.getInstance().getProperties(AppLifecycleEvent.AppInstall), properties);
                    break;
            }

            JSONObject customProperties = trackEvent.getCustomProperties();
            if (EventJsonBuilder.isNotNull(customProperties)) {
                EventJsonBuilder.mergeJson(properties, customProperties);
            }

            ExtendedProperties extendedProperties = SdkCore.getInstance().getExtendedProperties();

            // Identifier limit states are added only when none of GDPR area, COPPA or kids-app
            // mode is set.
            if (!SdkCore.getInstance().getSdkConfig().isGdprArea()
                    && !SdkCore.getInstance().getSdkConfig().isCoppaEnabled()
                    && !SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
                String gaidState = extendedProperties.getGaidLimitState();
                if (EventJsonBuilder.isNotEmpty(gaidState)) {
                    if (EventJsonBuilder.isNotNull(gaidState)) {
                        properties.put("gaidLimitSolarEngineState", gaidState);
                    }
                }
                if (OaidLoader.isOaidPluginPresent()) {
                    String oaidState = extendedProperties.getOaidLimitState();
                    if (EventJsonBuilder.isNotEmpty(oaidState)) {
                        properties.put("oaidLimitSolarEngineState", oaidState);
                    }
                }
                Boolean adTrackingEnabled = DeviceIdentityUtils.isAdTrackingEnabled();
                // The tracking-enabled flag is inverted. Enabled gives "open", disabled gives
                // "close", and unknown (null) adds nothing.
                Boolean limitAdTracking = adTrackingEnabled == null ? null : !adTrackingEnabled;
                if (EventJsonBuilder.isNotNull(limitAdTracking)) {
                    properties.put("amazonIdLimitSolarEngineState", limitAdTracking ? "close" : "open");
                }
            }

            // Install events carry identifier lookup diagnostics: OAID timings when the OAID
            // plugin is present and GAID timings otherwise, plus setup time and deferred deep link
            // duration.
            if (trackEvent.getEventType() == EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL) {
                if (OaidLoader.isOaidPluginPresent()) {
                    properties.put("get_oaid_duration", extendedProperties.getOaidDuration());
                    properties.put("oaid_retry_times", extendedProperties.getOaidRetryTimes());
                } else {
                    properties.put("get_gaid_duration", extendedProperties.getGaidDuration());
                    properties.put("gaid_retry_times", extendedProperties.getGaidRetryTimes());
                }
                properties.put("sdk_set_up_time", SdkCore.getInstance().getSetUpTime());
                properties.put("getDeferredDeeplinkDuration", SdkCore.getInstance().getLaunchInfo().getDeferredDeeplinkDuration());
            }
            eventBase.put("custom_properties", properties);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    /**
     * Writes a shallow copy of properties under "properties", replacing any earlier value.
     * properties must be non-null.
     */
    public static void putProperties(JSONObject eventBase, JSONObject properties) {
        JSONObject propertiesJson = new JSONObject();
        try {
            Iterator<String> iterator = properties.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                propertiesJson.put(key, properties.get(key));
            }
            eventBase.put("properties", propertiesJson);
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    /**
     * Replaces "custom_properties" with a copy of properties plus the GAID and OAID limit states,
     * under the same consent rule as putEventFields.
     */
    public static void addLimitStates(JSONObject eventBase, JSONObject properties) {
        JSONObject props = new JSONObject();
        try {
            // A null properties object yields only the limit states.
            if (EventJsonBuilder.isNotNull(properties)) {
                Iterator<String> iterator = properties.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    props.put(key, properties.get(key));
                }
            }
            ExtendedProperties extendedProperties = SdkCore.getInstance().getExtendedProperties();
            String gaidState = extendedProperties.getGaidLimitState();
            // Uses the same consent gate as putEventFields, but no ad-tracking state is added
            // here.
            if (!SdkCore.getInstance().getSdkConfig().isGdprArea()
                    && !SdkCore.getInstance().getSdkConfig().isCoppaEnabled()
                    && !SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
                if (EventJsonBuilder.isNotEmpty(gaidState)) {
                    props.put("gaidLimitSolarEngineState", gaidState);
                }
                if (OaidLoader.isOaidPluginPresent()) {
                    String state = extendedProperties.getOaidLimitState();
                    if (EventJsonBuilder.isNotEmpty(state)) {
                        props.put("oaidLimitSolarEngineState", state);
                    }
                }
            }
            // Replaces any existing "custom_properties" on eventBase, including one written by
            // putEventFields.
            eventBase.put("custom_properties", props);
        } catch (JSONException e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    /**
     * Stores false under the event name after its first occurrence; buildProperties reads
     * the same key for "_is_first_time".
     */
    public static void clearFirstTimeFlag(TrackEvent trackEvent) {
        // Writes only while the flag is still true, so later occurrences cost a read and no write.
        if (PreferenceCache.getBooleanOrDefault(trackEvent.getEventName(), true)) {
            PreferenceCache.putBoolean(trackEvent.getEventName(), false);
        }
    }

    /**
     * Marks a composed event as sent: its first-time flag is cleared, and an ad impression is
     * handed to CommonUtil. An event composed ahead of time (cached) is not marked.
     */
    public static void markEventSent(TrackEvent trackEvent) {
        if (EventJsonBuilder.isNull(trackEvent) || trackEvent.isCached()) {
            return;
        }
        clearFirstTimeFlag(trackEvent);
        // Only the event named "_appImp" also produces an impression record.
        if ("_appImp".equals(trackEvent.getEventName())) {
            CommonUtil.sendAppImpCreate(trackEvent);
        }
    }
}
