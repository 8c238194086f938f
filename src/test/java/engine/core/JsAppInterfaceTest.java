/*
 * Attaches the SDK's JS interface to a Robolectric WebView and checks the JavaScript it evaluates:
 * first a callback with app data on a valid request, then pushes when the account id or the
 * network changes. The callback name comes from the funcName query parameter. The evaluated code
 * is read from the shadow WebView after the main looper has been idled.
 */
package engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.util.PreferenceCache;
import engine.config.SdkConfig;
import testsupport.SdkTestBase;

public class JsAppInterfaceTest extends SdkTestBase {

    private String evaluated(WebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageGetsAppDataThenPushedIdsAndNetworkType() throws Exception {
        startSdk(new SdkConfig());
        awaitEvent("_appStart");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        JsAppInterface js = SdkCore.getInstance().getJsAppInterface();
        // Set directly, so the interface evaluates into this view.
        js.webView = webView;
        webView.addJavascriptInterface(js, "SEAppBridge");

        js.getSEAppData("http://interface/getSEAppData?funcName=cb");
        js.getSEAppData("sesdk://interface/getSEAppData");
        // Neither the http link nor the link without funcName leads to any evaluation.
        assertNull(evaluated(webView));

        js.getSEAppData("sesdk://interface/getSEAppData?funcName=cb");
        String code = evaluated(webView);
        assertTrue(code, code.startsWith("cb(\"") && code.endsWith("\")"));
        // For code cb("…"), the substring from index 3 drops "cb(" and the final ")", leaving a
        // quoted JSON string that the tokener unescapes into the data text.
        JSONObject data = new JSONObject((String) new JSONTokener(code.substring(3, code.length() - 1)).nextValue());
        assertEquals(APP_KEY, data.getString("_appkey"));
        assertEquals(PreferenceCache.getString("distinct_id"), data.getString("_distinct_id"));
        assertTrue(data.getJSONObject("properties").has("_network_type"));

        SdkCore.getInstance().getAccountInfo().setAccountId("user-9");
        // The account id change is pushed to the same callback, with the data in single quotes.
        assertEquals("cb('{\"_account_id\":\"user-9\"}')", evaluated(webView));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        long end = System.currentTimeMillis() + 20000;
        // The network callback gets registered asynchronously, so the test waits for it before
        // firing onLost.
        while (shadowOf(cm).getNetworkCallbacks().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Losing the network is pushed as _network_type 0.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(null);
        String lost = "cb('{\"properties\":{\"_network_type\":0}}')";
        end = System.currentTimeMillis() + 20000;
        while (!lost.equals(evaluated(webView)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(lost, evaluated(webView));
    }
}
