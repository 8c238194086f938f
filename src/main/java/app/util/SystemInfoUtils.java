/*
 * Collects app, device, locale and time facts, and creates and stores the distinct id.
 * createDistinctId hashes the Android id, or a random UUID plus the current time when there is no
 * Android id. It stores the result in the core's extended properties, then persists it to
 * PreferenceCache, and reports an outcome code to any registered ReportCallback. getDistinctIdMap
 * reads the id and its type back for the attribution request. Most other lookups return 0, -1, ""
 * or null when the context is missing instead of throwing.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import engine.check.EventJsonBuilder;
import engine.core.ReportCallback;
import engine.core.SdkCore;
import engine.model.CommonProperties;

public final class SystemInfoUtils {

    /**
     * Left-pads with zeros to at least minLength digits, and a longer value is appended unchanged.
     * For example, minLength 2 turns 5 into "05" and leaves 123 as "123".
     */
    public static void appendPadded(StringBuilder stringBuilder, int minLength, int value) {
        String valueStr = Integer.toString(value);
        for (int pad = 0; pad < (minLength - valueStr.length()); pad++) {
            stringBuilder.append('0');
        }
        stringBuilder.append(valueStr);
    }

    public static void createDistinctId() {
        ReportCallback reportCallback = SdkCore.getInstance().getReportCallback();
        // The cached Android id is tried first, and AndroidIdProvider runs only when the cache is
        // empty.
        String androidId = PreferenceCache.getString("android_id");
        if(TextUtils.isEmpty(androidId)){
            androidId = AndroidIdProvider.getAndroidId(SdkCore.getInstance().getContext());
        }
        String originalId;
        if (EventJsonBuilder.isEmpty(androidId)) {
            // Without an Android id the seed is random, so each call yields a different id; with
            // one, the same input is hashed every time.
            originalId = Md5Helper.md5(UUID.randomUUID() + String.valueOf(System.currentTimeMillis()));
        } else {
            originalId = Md5Helper.md5(androidId);
        }
        // An empty hash aborts with callback code 104, and nothing is stored.
        if (EventJsonBuilder.isEmpty(originalId)) {
            if (EventJsonBuilder.isNotNull(reportCallback)) {
                reportCallback.onResult(104);
            }
            SdkCore.getInstance().getLogger().error("SolarEngineSDK.OsUtil", "distinctid create failed");
            return;
        }

        // 1001 marks an id derived from the Android id; 1002 marks one from the random seed.
        int type = EventJsonBuilder.isEmpty(androidId) ? 1002 : 1001;
        String finalId = Md5Helper.encode(originalId);
        // The id is set in memory before the callback receives 0, so the callback can already read
        // it; persisting follows afterwards.
        storeDistinctIdInfo(finalId, type);
        if (EventJsonBuilder.isNotNull(reportCallback)) {
            reportCallback.onResult(0);
        }
        saveDistinctId(finalId, type);
    }

    /**
     * Converts a millisecond offset to minutes and takes the sign first, so the hour and minute
     * parts are never negative. With both flags set, 19800000 ms becomes 330 minutes and gives
     * "GMT+05:30", and -18000000 gives "GMT-05:00"; capacity 9 fits that longest form.
     */
    public static String formatTimezoneOffset(boolean showGmt, boolean offsetSeparator, int offset) {
        offset = offset / 60000;
        char sign;
        if (offset < 0) {
            sign = '-';
            offset = -offset;
        } else {
            sign = '+';
        }
        StringBuilder timezoneBuilder = new StringBuilder(9);
        if (showGmt) {
            timezoneBuilder.append("GMT");
        }
        timezoneBuilder.append(sign);
        appendPadded(timezoneBuilder, 2, offset / 60);
        if (offsetSeparator) {
            timezoneBuilder.append(':');
        }
        appendPadded(timezoneBuilder, 2, offset % 60);
        return timezoneBuilder.toString();
    }

    /**
     * Returns null for a null context or empty name, missing metadata, a missing key, or a value
     * that is not a string.
     */
    public static String getMetaDataString(Context context, String name) {
        if ((context == null) || TextUtils.isEmpty(name)) {
            return null;
        }

        String result = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    BaseBundle metaData = applicationInfo.metaData;
                    if (metaData != null) {
                        result = metaData.getString(name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException exception) {
            SdkCore.getInstance().getLogger().logException(exception);
        }

        return result;
    }

    public static String getAppName(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            CharSequence label = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .loadLabel(packageManager);
            return EventJsonBuilder.isNull(label) ? "" : label.toString();
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
        return "";
    }

    /**
     * -1 stands for both a missing context and unreadable package info.
     */
    public static int getVersionCode(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return -1;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageInfo(context, context.getPackageName());
        } catch (Throwable e) {
            SdkCore.getInstance().getLogger().printStackTrace(e);
        }

        if (EventJsonBuilder.isNotNull(packageInfo)) {
            return packageInfo.versionCode;
        } else {
            return -1;
        }
    }

    /**
     * Returns "" for a null context but null when package info cannot be read, so callers must
     * handle both.
     */
    public static String getVersionName(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return "";
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageInfo(context, context.getPackageName());
        } catch (Throwable throwable) {
            SdkCore.getInstance().getLogger().printStackTrace(throwable);
        }
        if (EventJsonBuilder.isNotNull(packageInfo)) {
            return packageInfo.versionName;
        } else {
            return null;
        }
    }

    public static float getScreenDensity(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return 0;
        }
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getDeviceModel() {
        String sysModel = "";
        try {
            // Brand and model are joined without a separator; for example, brand "Acme" and model
            // "X1" give "AcmeX1".
            sysModel = Build.BRAND + Build.MODEL;
        } catch (Exception ex) {
        }
        return sysModel;
    }

    /**
     * 获取distinct_id
     */

    public static Map<Object, Object> getDistinctIdMap() {
        Map<Object, Object> map = new HashMap<>();
        final CommonProperties properties = SdkCore.getInstance().getExtendedProperties();
        // With no properties object the map is empty, so both keys are absent and a caller that
        // unboxes distinctIdType will throw.
        if (EventJsonBuilder.isNull(properties)) {
            return map;
        }
        int distinctType = properties.getDistinctIdType();
        String distinctId = properties.getDistinctId();
        // An empty id is reported as "" with type -1001, whatever type is stored.
        if (EventJsonBuilder.isEmpty(distinctId)) {
            map.put("distinctId", "");
            distinctType = -1001;
        } else {
            map.put("distinctId", distinctId);
        }
        map.put("distinctIdType", distinctType);
        return map;
    }

    public static int getScreenHeight(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return 0;
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocaleString() {
        String result = null;
        try {
            Locale locale = Locale.getDefault();
            result = EventJsonBuilder.isNull(locale) ? null : locale.toString();
        } catch (Exception exception) {
            SdkCore.getInstance().getLogger().logException(exception);
        }
        return result;
    }

    public static String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer == null ? "" : manufacturer.trim();
    }


    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Synchronized on the class, with flags 0 so no extra package sections are loaded.
     * NameNotFoundException goes to the caller.
     */
    public static synchronized PackageInfo getPackageInfo(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getPackageInfo(packageName, 0);
    }

    public static String getPackageName(Context context) {
        return EventJsonBuilder.isNull(context) ? null : context.getPackageName();
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static long getBootTimeMillis() {
        // The current wall-clock time minus the milliseconds since boot gives the boot moment, so
        // the result moves if the device clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public static String getTimezone() {
        TimeZone timezone = TimeZone.getDefault();
        // Uses the raw offset, so daylight saving time is not reflected in the label.
        return formatTimezoneOffset(true, true, timezone.getRawOffset());
    }

    public static String getUserAgent() {
        // A WebView must be created on the UI thread, so other threads get the http.agent system
        // property. On the main thread a throwaway WebView built with the core's context supplies
        // its settings string.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return System.getProperty("http.agent");
        }
        String ua = new WebView(SdkCore.getInstance().getContext()).getSettings().getUserAgentString();
        return TextUtils.isEmpty(ua) ? "" : ua;
    }

    public static int getScreenWidth(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return 0;
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }


    public static boolean isTablet(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return false;
        }
        // Masks screenLayout to its size bits; large and larger sizes count as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    public static void saveDistinctId(String distinctId, int distinctType) {
        // An empty id is never persisted, so any previously stored id and type remain.
        if (EventJsonBuilder.isEmpty(distinctId)) {
            return;
        }
        PreferenceCache.putString("distinct_id", distinctId);
        PreferenceCache.putInt("distinct_id_type", distinctType);
    }

    public static void storeDistinctIdInfo(String distinctId, int distinctType) {
        final CommonProperties properties = SdkCore.getInstance().getExtendedProperties();
        // Without a properties object the id and type are dropped silently.
        if (EventJsonBuilder.isNotNull(properties)) {
            properties.setDistinctId(distinctId);
            properties.setDistinctIdType(distinctType);
        }
    }
}
