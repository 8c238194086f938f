/*
 * Builds the shared JSON property set attached to events, drawing on the SdkCore singleton for the
 * app key, context, account, session and extended properties. Each identifier getter resolves its
 * value in priority order: first the caller's ExtendedProperties, then a stored value read through
 * PreferenceCache, and for the Android id, manufacturer and user agent a live system lookup last.
 * buildCommonProperties calls these getters and SystemInfoUtils, and writes only the non-empty
 * strings. Because the getters read PreferenceCache, its shared preferences must already be set up
 * before they run.
 */
package app.util;

import android.content.Context;

import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import engine.model.AccountInfo;
import engine.model.ExtendedProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonProperties {
    /**
     * Returns the extended property's advertising id when it is non-empty; otherwise it returns
     * the value stored under "adid", or "" when nothing is stored. A null extendedProperties
     * simply skips the first step.
     */
    public static String getGaid(ExtendedProperties extendedProperties) {
        String adid = null;
        if (EventJsonBuilder.isNotNull(extendedProperties)) {
            adid = extendedProperties.getGaid();
        }
        if (EventJsonBuilder.isEmpty(adid)) {
            adid = PreferenceCache.getCachedString("adid", "");
        }

        return adid;
    }

    /**
     * Uses the same fallback as the other getters, with one more step: if both the extended
     * property and the "android_id" stored value are empty, the id is read from the device.
     */
    public static String getAndroidId(ExtendedProperties extendedProperties, Context context) {
        String androidId = null;
        if (EventJsonBuilder.isNotNull(extendedProperties)) {
            androidId = extendedProperties.getAndroidId();
        }
        if (EventJsonBuilder.isEmpty(androidId)) {
            androidId = PreferenceCache.getCachedString("android_id", "");
        }
        // The device lookup needs a context, so with a null context the result stays whatever the
        // stored lookup gave, usually "".
        if (EventJsonBuilder.isEmpty(androidId) && EventJsonBuilder.isNotNull(context)) {
            androidId = AndroidIdProvider.getAndroidId(context);
        }

        return androidId;
    }

    /**
     * Has no system fallback: an id absent from both the extended properties and storage comes
     * back as "".
     */
    public static String getDistinctId(ExtendedProperties extendedProperties) {
        String distinctId = null;
        if (EventJsonBuilder.isNotNull(extendedProperties)) {
            distinctId = extendedProperties.getDistinctId();
        }
        if (EventJsonBuilder.isEmpty(distinctId)) {
            distinctId = PreferenceCache.getCachedString("distinct_id", "");
        }

        return distinctId;
    }

    /**
     * As with getAndroidId, SystemInfoUtils is asked only after both the extended property and the
     * "manufacturer" stored value come back empty.
     */
    public static String getManufacturer(ExtendedProperties extendedProperties) {
        String manufacturer = null;
        if (EventJsonBuilder.isNotNull(extendedProperties)) {
            manufacturer = extendedProperties.getManufacturer();
        }
        if (EventJsonBuilder.isEmpty(manufacturer)) {
            manufacturer = PreferenceCache.getCachedString("manufacturer", "");
        }
        if (EventJsonBuilder.isEmpty(manufacturer)) {
            manufacturer = SystemInfoUtils.getManufacturer();
        }

        return manufacturer;
    }

    /**
     * Reads the singleton state once, then adds each property to a fresh object. The result is
     * null only if the object was never created; a JSONException part-way through leaves a partly
     * filled object.
     */
    public static JSONObject buildCommonProperties() {
        JSONObject properties = null;
        try {
            SdkCore instance = SdkCore.getInstance();
            ExtendedProperties ext = instance.getExtendedProperties();
            Context context = instance.getContext();
            AccountInfo accInfo = instance.getAccountInfo();
            properties = new JSONObject();

            // Each optional string is added only when non-empty, so a missing value leaves its key
            // out of the JSON rather than storing "".
            String appKey = instance.getAppKey();
            if (EventJsonBuilder.isNotEmpty(appKey)) {
                properties.put("_appkey", appKey);
            }

            String distinctId = getDistinctId(ext);
            if (EventJsonBuilder.isNotEmpty(distinctId)) {
                properties.put("_distinct_id", distinctId);
            }

            String gaid = getGaid(ext);
            if (EventJsonBuilder.isNotEmpty(gaid)) {
                properties.put("_gaid", gaid);
            }

            String androidId = getAndroidId(ext, context);
            if (EventJsonBuilder.isNotEmpty(androidId)) {
                properties.put("_android_id", androidId);
            }

            String userAgent = getUserAgent(ext);
            if (EventJsonBuilder.isNotEmpty(userAgent)) {
                properties.put("_ua", userAgent);
            }

            String manufacturer = getManufacturer(ext);
            if (EventJsonBuilder.isNotEmpty(manufacturer)) {
                properties.put("_manufacturer", manufacturer);
            }

            // accInfo is used without a null check, and only JSONException is caught below, so any
            // other exception here reaches the caller.
            String accountId = accInfo.getAccountId();
            if (EventJsonBuilder.isNotEmpty(accountId)) {
                properties.put("_account_id", accountId);
            }

            String visitorId = accInfo.getVisitorId();
            if (EventJsonBuilder.isNotEmpty(visitorId)) {
                properties.put("_visitor_id", visitorId);
            }

            String sessionId = instance.getSessionId();
            if (EventJsonBuilder.isNotEmpty(sessionId)) {
                properties.put("_session_id", sessionId);
            }

            String uuid = getUuid(ext);
            if (EventJsonBuilder.isNotEmpty(uuid)) {
                properties.put("_uuid", uuid);
            }

            String language = SystemInfoUtils.getLanguage();
            if (EventJsonBuilder.isNotEmpty(language)) {
                properties.put("_language", language);
            }
            String locale = SystemInfoUtils.getLocaleString();
            if (EventJsonBuilder.isNotEmpty(locale)) {
                properties.put("_locale", locale);
            }
            String timeZone = SystemInfoUtils.getTimezone();
            if (EventJsonBuilder.isNotEmpty(timeZone)) {
                properties.put("_time_zone", timeZone);
            }
            // The platform, screen size, density, device type, version code and lib fields are
            // always written, whatever the other lookups return.
            properties.put("_platform", 1);
            String osVersion = SystemInfoUtils.getOsVersion();
            if (EventJsonBuilder.isNotEmpty(osVersion)) {
                properties.put("_os_version", osVersion);
            }
            properties.put("_screen_height", SystemInfoUtils.getScreenHeight(context));
            properties.put("_screen_width", SystemInfoUtils.getScreenWidth(context));
            properties.put("_density", SystemInfoUtils.getScreenDensity(context));
            String deviceModel = SystemInfoUtils.getDeviceModel();
            if (EventJsonBuilder.isNotEmpty(deviceModel)) {
                properties.put("_device_model", deviceModel);
            }
            // The value is 2 when SystemInfoUtils reports a tablet and 1 otherwise.
            properties.put("_device_type", SystemInfoUtils.isTablet(context) ? 2 : 1);
            String appVersion = SystemInfoUtils.getVersionName(context);
            if (EventJsonBuilder.isNotEmpty(appVersion)) {
                properties.put("_app_version", appVersion);
            }
            properties.put("_app_version_code", SystemInfoUtils.getVersionCode(context));
            String packageName = SystemInfoUtils.getPackageName(context);
            if (EventJsonBuilder.isNotEmpty(packageName)) {
                properties.put("_package_name", packageName);
            }
            String appName = SystemInfoUtils.getAppName(context);
            if (EventJsonBuilder.isNotEmpty(appName)) {
                properties.put("_app_name", appName);
            }
            String channel = accInfo.getChannel();
            if (EventJsonBuilder.isNotEmpty(channel)) {
                properties.put("_channel", channel);
            }
            properties.put("_lib", 1);
            properties.put("_lib_version", "1.2.8.2");
        } catch (JSONException e) {
            // The error is logged and the method still returns the keys added before the failure.
            SdkCore.getInstance().getLogger().error(e);
        }

        return properties;
    }

    /**
     * Reads the stored value under the upper-case key "UUID" when the extended property is empty
     * or missing. There is no system fallback, so the result can be "".
     */
    public static String getUuid(ExtendedProperties extendedProperties) {
        String uuid = null;
        if (EventJsonBuilder.isNotNull(extendedProperties)) {
            uuid = extendedProperties.getUuid();
        }
        if (EventJsonBuilder.isEmpty(uuid)) {
            uuid = PreferenceCache.getCachedString("UUID", "");
        }

        return uuid;
    }

    /**
     * Tries the extended property first, then the "ua" stored value, and last the system user
     * agent, stopping at the first non-empty result.
     */
    public static String getUserAgent(ExtendedProperties extendedProperties) {
        String ua = null;
        if (EventJsonBuilder.isNotNull(extendedProperties)) {
            ua = extendedProperties.getUserAgent();
        }
        if (EventJsonBuilder.isEmpty(ua)) {
            ua = PreferenceCache.getCachedString("ua", "");
        }
        if (EventJsonBuilder.isEmpty(ua)) {
            ua = SystemInfoUtils.getUserAgent();
        }

        return ua;
    }
}
