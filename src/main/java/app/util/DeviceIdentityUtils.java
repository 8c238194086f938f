/*
 * Gathers device identifiers and descriptive strings and stores them in the core's extended
 * properties. loadDeviceIdentity reads each value from PreferenceCache first and queries the
 * system only when the cached value is empty. It then writes the fresh value back, so later runs
 * reuse it. The Amazon advertising id is also kept in the static amazonId field and, when newly
 * found and non-empty, pushed to the web page through JsBridgeUtils.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import engine.check.EventJsonBuilder;
import engine.check.KeyValueManager;
import engine.core.SdkCore;
import engine.model.ExtendedProperties;

public class DeviceIdentityUtils {
    /**
     * Process-wide memo for getAmazonId; once it is non-empty, later calls return it without
     * reading system settings again.
     */
    public static String amazonId = "";

    /**
     * The context argument only serves as a null guard; the settings lookup goes through the
     * core's own context. If the setting is absent, the field may end up holding null.
     */
    public static String getAmazonId(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return amazonId;
        }
        if (EventJsonBuilder.isNotEmpty(amazonId)) {
            return amazonId;
        }
        try {
            final ContentResolver contentResolver = SdkCore.getInstance().getContext().getContentResolver();
            amazonId = Settings.Secure.getString(contentResolver, "advertising_id");
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.DomainSameDeviceUtil", "Not supporting obtaining AmazonId");
        }
        return amazonId;
    }

    /**
     * Gives three results: true when limit_ad_tracking is 0, false for any other value, and null
     * when the setting cannot be read. Callers must handle the null case.
     */
    public static Boolean isAdTrackingEnabled() {
        try {
            final ContentResolver contentResolver = SdkCore.getInstance().getContext().getContentResolver();
            int lat = Settings.Secure.getInt(contentResolver, "limit_ad_tracking");
            return lat == 0;
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.DomainSameDeviceUtil", "Not supporting obtaining AmazonId");
        }
        return null;
    }

    public static void loadDeviceIdentity(Context context) {
        String cachedAmazonId = PreferenceCache.getCachedString("amazonId", "");
        String androidId;
        String userAgent;
        String manufacturer;
        String osVersion;
        String model;
        String uuid;
        // A lookup happens only when the cached id is empty and a context is available. The result
        // is written back even when empty, but JavaScript is told only about a non-empty id.
        if (EventJsonBuilder.isEmpty(cachedAmazonId) && EventJsonBuilder.isNotNull(context)) {
            cachedAmazonId = DeviceIdentityUtils.getAmazonId(context);
            if (EventJsonBuilder.isNotEmpty(cachedAmazonId)) {
                JsBridgeUtils.pushKeyValueToJs("_amazon_id", cachedAmazonId);
            }
            PreferenceCache.putString("amazonId", cachedAmazonId);
        }
        SdkCore.getInstance().getExtendedProperties().setAmazonId(cachedAmazonId);
        //UUID
        uuid = PreferenceCache.getCachedString("UUID", "");
        SdkCore.getInstance().getExtendedProperties().setUuid(uuid);

        //android_id

        androidId = PreferenceCache.getCachedString("android_id", "");
        // Same cache-then-query pattern as the Amazon id. The context check guards
        // AndroidIdProvider; the values below come from static device data and need no context.
        if (EventJsonBuilder.isEmpty(androidId) && EventJsonBuilder.isNotNull(context)) {
            androidId = AndroidIdProvider.getAndroidId(context);
            PreferenceCache.putString("android_id", androidId);
        }
        SdkCore.getInstance().getExtendedProperties().setAndroidId(androidId);

        //User-Agent
        userAgent = PreferenceCache.getCachedString("ua", "");
        if (EventJsonBuilder.isEmpty(userAgent)) {
            // getUserAgent builds a WebView when called on the main thread and reads the
            // http.agent property otherwise. The first calling thread therefore decides which
            // string gets cached.
            userAgent = SystemInfoUtils.getUserAgent();
            PreferenceCache.putString("ua", userAgent);
        }
        SdkCore.getInstance().getExtendedProperties().setUserAgent(userAgent);

        //Manufacturer

        manufacturer = PreferenceCache.getCachedString("manufacturer", "");
        if (EventJsonBuilder.isEmpty(manufacturer)) {
            manufacturer = SystemInfoUtils.getManufacturer();
            PreferenceCache.putString("manufacturer", manufacturer);
        }
        SdkCore.getInstance().getExtendedProperties().setManufacturer(manufacturer);
        //OSVersion

        osVersion = PreferenceCache.getCachedString("os_version", "");
        if (EventJsonBuilder.isEmpty(osVersion)) {
            osVersion = SystemInfoUtils.getOsVersion();
            PreferenceCache.putString("os_version", osVersion);
        }
        SdkCore.getInstance().getExtendedProperties().setOsVersion(osVersion);

        //DeviceModel

        model = PreferenceCache.getCachedString("device_modle", "");
        if (EventJsonBuilder.isEmpty(model)) {
            model = SystemInfoUtils.getDeviceModel();
            PreferenceCache.putString("device_modle", model);
        }
        SdkCore.getInstance().getExtendedProperties().setDeviceModel(model);
    }

    /**
     * Turns on data collection and debug in the extended properties and records is_refresh_install
     * as true in KeyValueManager.
     */
    public static void markRefreshInstall() {
        final ExtendedProperties properties = SdkCore.getInstance().getExtendedProperties();
        properties.setDataCollectionEnabled(true);
        properties.setDebugEnabled(true);
        KeyValueManager.getInstance().putBoolean("is_refresh_install", true);
    }
}
