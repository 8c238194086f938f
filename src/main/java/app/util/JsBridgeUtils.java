/*
 * Sends single values from the app to JavaScript in a page, using the web view and function name
 * held by the core's JsAppInterface. A key and value are wrapped as JSON, escaped into a
 * single-quoted argument, and evaluated as a call such as cb('{"k":"v"}'). evaluateJs sends a
 * standard WebView straight through and reaches an X5 WebView by reflection. Both paths post the
 * evaluation to the view's thread and record errors instead of throwing them.
 */
package app.util;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import engine.check.EventJsonBuilder;
import engine.core.JsAppInterface;
import engine.core.SdkCore;

public final class JsBridgeUtils {

    /**
     * 单值转JS通知H5
     */
    public static void pushKeyValueToJs(String key, String value) {
        // Nothing is sent unless a JsAppInterface is registered and it carries both a function
        // name and a web view.
        JsAppInterface jsAppInterface = SdkCore.getInstance().getJsAppInterface();
        if (EventJsonBuilder.isNull(jsAppInterface)) {
            return;
        }

        final String jsName = jsAppInterface.getJsFunction();
        if (EventJsonBuilder.isNotEmpty(jsName)) {
            String jsonDataStr = buildSingleJson(key, value);
            if (EventJsonBuilder.isEmpty(jsonDataStr)) {
                return;
            }
            // 转义反斜杠和单引号，避免破坏JS字符串
            final String jsContent = jsName + "('" + jsonDataStr.replace("\\", "\\\\").replace("'", "\\'") + "')";
            Object webViewObj = jsAppInterface.getWebView();
            if (EventJsonBuilder.isNotNull(webViewObj)) {
                evaluateJs(webViewObj, jsContent);
            }
        }
    }

    /**
     * 属性值转JS通知H5
     */
    public static void pushPropertyToJs(String key, Object value) {
        JsAppInterface jsAppInterface = SdkCore.getInstance().getJsAppInterface();
        if (EventJsonBuilder.isNull(jsAppInterface)) {
            return;
        }

        final String jsName = jsAppInterface.getJsFunction();
        if (EventJsonBuilder.isNotEmpty(jsName)) {
            // Unlike pushKeyValueToJs, the value is nested under a "properties" object, for
            // example {"properties":{"level":3}}.
            String jsonDataStr = buildPropertiesJson(key, value);
            if (EventJsonBuilder.isEmpty(jsonDataStr)) {
                return;
            }

            // 转义反斜杠和单引号，避免破坏JS字符串
            final String jsContent = jsName + "('" + jsonDataStr.replace("\\", "\\\\").replace("'", "\\'") + "')";
            Object webViewObj = jsAppInterface.getWebView();
            if (EventJsonBuilder.isNotNull(webViewObj)) {
                evaluateJs(webViewObj, jsContent);
            }
        }
    }

    /**
     * 之封装单件式的json字符串
     */
    public static String buildSingleJson(String key, String value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // The key is added only when non-empty; otherwise "{}" is returned. A null value also
            // leaves the object empty, because org.json put with null removes the key.
            if (EventJsonBuilder.isNotEmpty(key)) {
                jsonObject.put(key, value);
            }
        } catch (JSONException e) {
            jsonObject = null;
        }
        if (EventJsonBuilder.isNull(jsonObject)) {
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * 单值放入properties后转json
     */
    public static String buildPropertiesJson(String key, Object value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            JSONObject property = new JSONObject();
            // A JSONException here, for example from a null key, makes the method return "". The
            // caller treats "" as nothing to send.
            property.put(key, value);
            jsonObject.put("properties", property);
        } catch (JSONException e) {
            jsonObject = null;
        }
        if (EventJsonBuilder.isNull(jsonObject)) {
            return "";
        }
        return jsonObject.toString();
    }

    @SuppressLint("LongLogTag")
    public static void evaluateJs(Object obj, String js) {
        // A standard WebView is checked first. For any other object the X5 class is looked up by
        // name at run time, so that library need not be present. An absent class, or an object
        // that is not an instance of it, sends nothing.
        if (obj instanceof WebView) {
            evaluateOnWebView(obj, js);
        } else {
            try {
                Class<?> x5WebViewClass = Class.forName("com.tencent.smtt.sdk.WebView");
                if (x5WebViewClass.isInstance(obj)) {
                    evaluateOnX5WebView(obj, js);
                }
            } catch (ClassNotFoundException ignored) {
                // ignored
            }
        }
    }

    public static void evaluateOnWebView(final Object webViewObj, final String js) {
        // WebView calls belong on the view's UI thread, so the script is posted there; this also
        // lets pushes start from any thread.
        if (webViewObj instanceof WebView) {
            ((WebView) webViewObj).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView webView = (WebView) webViewObj;
                        webView.evaluateJavascript(js, null);
                    } catch (Exception e) {
                        RecordLogHelper.recordEvent(20013, "send appData to js failed! excetion :" + e.toString(), null, "SolarEngineSDK.JsGetThroughH5Util", "webviewEvaluateJs()", 0);
                    }
                }
            });
        }
    }

    /**
     * 通过反射在UI线程调用X5 WebView的evaluateJavascript()
     */
    @SuppressLint("LongLogTag")
    public static void evaluateOnX5WebView(final Object x5WebView, String js) {
        try {
            // The method is resolved before posting, so a missing evaluateJavascript method or
            // ValueCallback class is logged as an error and nothing is posted.
            Class x5WebViewClass = x5WebView.getClass();
            Class valueCallbackClass = Class.forName("com.tencent.smtt.sdk.ValueCallback");            //反射调用（解析参数格式与上面原生Webview的方法一致）
            final Method evaluateJavascriptMethod = x5WebViewClass.getMethod("evaluateJavascript", String.class, valueCallbackClass);

            ((View) x5WebView).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The callback argument is null, so the script's return value is
                        // discarded.
                        evaluateJavascriptMethod.invoke(x5WebView, js, null);
                    } catch (Exception e) {
                        RecordLogHelper.recordEvent(20013, "send appData to js failed! excetion :" + e.toString(), null, "SolarEngineSDK.JsGetThroughH5Util", "webviewEvaluateJs()", 0);
                    }
                }
            });
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().error("SolarEngineSDK.JsGetThroughH5Util", "x5Webview evaluate js failed: " + e.toString());
        }
    }
}
