/*
 * Answers a JavaScript request from a web page by gathering app, identity and device attributes
 * into a JSON string and calling back into the page. getSEAppData checks the scheme URI, takes the
 * callback name from it, stores that name in jsFunction, asks buildAppData for the payload and
 * evaluates the callback on webView. webView must be set from outside before a request arrives; if
 * it is null, the payload is built but never delivered. Rejections and successes are logged and
 * recorded through RecordLogHelper.
 */
package engine.core;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import engine.build.BuildFlavor;
import engine.check.EventJsonBuilder;

import app.util.JsBridgeUtils;
import app.util.NetworkUtils;
import app.util.PreferenceCache;
import app.util.RecordLogHelper;
import app.util.SystemInfoUtils;
import app.util.UriUtil;

/**
 * @hide
 */
public final class JsAppInterface {

    /**
     * Held as Object and passed unchanged to JsBridgeUtils.evaluateJs; nothing in this class
     * assigns it.
     */
    public Object webView;
    /**
     * Callback name from the latest accepted request; each new request overwrites it, and it is
     * kept even if the payload fails to build.
     */
    public String jsFunction;

    public Object getWebView() {
        return webView;
    }

    public String getJsFunction() {
        return jsFunction;
    }

    /**
     * 获取App 公共属性给 Js
     */
    @JavascriptInterface
    public void getSEAppData(String uri) {
        // The JavascriptInterface annotation exposes this method to page script, and WebView runs
        // such calls on its own background thread rather than the UI thread. Three checks run in
        // order: a non-empty URI, the required prefix, then a non-empty function name. The first
        // check that fails ends the call after one log entry and one record.
        SdkCore.getInstance().getLogger().logDebug("SolarEngineSDK.SEJsAppInterface", "get Js scheme:" + uri);
        if (EventJsonBuilder.isEmpty(uri)) {
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SEJsAppInterface", "get Js scheme is null");
            RecordLogHelper.recordEvent(20010, "get Js scheme is null", null, "SolarEngineSDK.SEJsAppInterface", "getSEAppData()", 0);
        } else if (!uri.startsWith("sesdk://interface/getSEAppData")) {
            // The prefix match is literal, so a URI passes with any text after the prefix.
            SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SEJsAppInterface", "scheme is illegal");
            RecordLogHelper.recordEvent(20010, "scheme is illegal", null, "SolarEngineSDK.SEJsAppInterface", "getSEAppData()", 0);
        } else {
            // 从 scheme 中解析 Js 回调方法名
            String func = UriUtil.getFuncName(uri);
            if (EventJsonBuilder.isEmpty(func)) {
                SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SEJsAppInterface", "js function is null");
                RecordLogHelper.recordEvent(20010, "js function is null", null, "SolarEngineSDK.SEJsAppInterface", "getSEAppData()", 0);
            } else {
                // Stored before the payload is built, so getJsFunction reflects the last accepted
                // request even when delivery fails.
                jsFunction = func;
                RecordLogHelper.recordEvent(20011, "get js request success! jsFunction :" + jsFunction, null, "SolarEngineSDK.SEJsAppInterface", "getSEAppData()", 0);
                String appData = buildAppData();
                if (EventJsonBuilder.isNotEmpty(appData)) {
                    // JSONObject.quote turns the JSON text into an escaped JS string literal, so
                    // the callback gets a string to parse rather than an object; e.g. payload
                    // {"a":1} with callback cb gives cb("{\"a\":1}").
                    String jsCode = jsFunction + "(" + JSONObject.quote(appData) + ")";
                    // Without a webView the call ends here silently: unlike the other exits,
                    // nothing is logged or recorded.
                    if (EventJsonBuilder.isNotNull(webView)) {
                        RecordLogHelper.recordEvent(20012, "send appData to js success! jsCode :" + jsCode, null, "SolarEngineSDK.SEJsAppInterface", "webviewEvaluateJs()", 0);
                        JsBridgeUtils.evaluateJs(webView, jsCode);
                    }
                } else {
                    // An empty payload comes only from a JSONException that discarded the whole
                    // object in buildAppData.
                    RecordLogHelper.recordEvent(20013, "send appData to js failed! app data compose failed!", null, "SolarEngineSDK.SEJsAppInterface", "getSEAppData()", 0);
                }
            }
        }
    }

    /**
     * Builds two levels: identity and timing keys at the top, device and app attributes nested
     * under "properties". Optional identity fields are left out when empty rather than sent as
     * empty strings. A JSONException drops everything built so far and an empty string is
     * returned, which getSEAppData treats as failure.
     */
    private String buildAppData() {
        JSONObject appData = null;
        try {
            Context context = SdkCore.getInstance().getContext();
            appData = new JSONObject();
            String appkey = SdkCore.getInstance().getAppKey();
            if (EventJsonBuilder.isNotEmpty(appkey)) {
                appData.put("_appkey", appkey);
            }
            String accountId = SdkCore.getInstance().getAccountInfo().getAccountId();
            if (EventJsonBuilder.isNotEmpty(accountId)) {
                appData.put("_account_id", accountId);
            }
            String visitorId = SdkCore.getInstance().getAccountInfo().getVisitorId();
            if (EventJsonBuilder.isNotEmpty(visitorId)) {
                appData.put("_visitor_id", visitorId);
            }
            String sessionId = SdkCore.getInstance().getSessionId();
            if (EventJsonBuilder.isNotEmpty(sessionId)) {
                appData.put("_session_id", sessionId);
            }
            String uuid = SdkCore.getInstance().getExtendedProperties().getUuid();
            if (EventJsonBuilder.isNotEmpty(uuid)) {
                appData.put("_uuid", uuid);
            }
            // Both ids are read from the preference cache with an empty default, so they are sent
            // only after something has stored them.
            String gaid = PreferenceCache.getCachedString("adid", "");
            if (EventJsonBuilder.isNotEmpty(gaid)) {
                appData.put("_gaid", gaid);
            }
            String androidId = PreferenceCache.getCachedString("android_id", "");
            if (EventJsonBuilder.isNotEmpty(androidId)) {
                appData.put("_android_id", androidId);
            }
            appData.put("_package_type", BuildFlavor.getPackageType());
            // app data 应该包含 properties 属性 --> 都有的属性
            try {
                // Has its own try so that a missing map or key, a null type (unboxing it to int
                // throws) or a value of the wrong type loses only the distinct id, not the whole
                // payload.
                Map<?, ?> distinctIdMap = SystemInfoUtils.getDistinctIdMap();
                String distinctId = (String) distinctIdMap.get("distinctId");
                int distinctIdType = (int) distinctIdMap.get("distinctIdType");
                // Distinct ID
                if (EventJsonBuilder.isNotEmpty(distinctId) && EventJsonBuilder.isNotNull(distinctId)) {
                    // The id is trimmed, and the type is written only together with a non-empty
                    // id.
                    appData.put("_distinct_id", distinctId.trim());
                    appData.put("_distinct_id_type", distinctIdType);
                }
            } catch (Exception ignore) {
            }
            appData.put("_out", System.currentTimeMillis());
            long uptTime = SystemInfoUtils.getBootTimeMillis();
            appData.put("_upt", uptTime);
            JSONObject properties = new JSONObject();
            // 语言
            String language = SystemInfoUtils.getLanguage();
            properties.put("_language", language);
            // Locale
            String localeString = SystemInfoUtils.getLocaleString();
            properties.put("_locale", localeString);
            // 时区
            String timezone = SystemInfoUtils.getTimezone();
            properties.put("_time_zone", timezone);
            // 制造商
            String manufacturer = SystemInfoUtils.getManufacturer();
            if (EventJsonBuilder.isNotEmpty(manufacturer)) {
                properties.put("_manufacturer", manufacturer);
            }
            // 平台
            properties.put("_platform", 1);
            // 操作系统版本
            String osVersion = SystemInfoUtils.getOsVersion();
            properties.put("_os_version", osVersion);
            // 屏幕高度
            int screenHeight = SystemInfoUtils.getScreenHeight(context);
            properties.put("_screen_height", screenHeight);
            // 屏幕宽度
            int screenWidth = SystemInfoUtils.getScreenWidth(context);
            properties.put("_screen_width", screenWidth);
            // 设备型号
            String deviceModel = SystemInfoUtils.getDeviceModel();
            properties.put("_device_model", deviceModel);
            // 是否是平板
            int deviceType = SystemInfoUtils.isTablet(context) ? 2 : 1;
            properties.put("_device_type", deviceType);
            // 网络类型
            int networkType = NetworkUtils.getNetworkStatus(context);
            properties.put("_network_type", networkType);
            // 当前版本名称
            String appVer = SystemInfoUtils.getVersionName(context);
            properties.put("_app_version", appVer);
            // 版本号
            String appVersionCode = String.valueOf(SystemInfoUtils.getVersionCode(context));
            properties.put("_app_version_code", appVersionCode);
            // 当前包名
            String packageName = SystemInfoUtils.getPackageName(context);
            properties.put("_package_name", packageName);
            // APP 名称
            String appName = SystemInfoUtils.getAppName(context);
            properties.put("_app_name", appName);
            // 渠道
            String channel = SdkCore.getInstance().getAccountInfo().getChannel();
            // The account channel takes priority; only when it is empty is the meta-data value
            // read, and a null result leaves _channel out because JSONObject.put with a null value
            // removes the key.
            if (EventJsonBuilder.isEmpty(channel)) {
                channel = SystemInfoUtils.getMetaDataString(context, "UMENG_CHANNEL");
            }
            properties.put("_channel", channel);
            properties.put("_lib", 1);
            properties.put("_lib_version", "1.2.8.2");
            appData.put("properties", properties);
        } catch (JSONException e) {
            appData = null;
        }

        if (!EventJsonBuilder.isNull(appData)) {
            return appData.toString();
        } else {
            return "";
        }
    }
}
