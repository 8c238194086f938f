import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.settings.report.DebugReporter;
import app.settings.report.SettingService;
import app.util.RecordLogHelper;
import app.util.SystemInfoUtils;
import backend.StubBackend;
import engine.check.KeyValueManager;
import engine.check.StringSetCodec;
import engine.check.TimestampRecorder;
import engine.config.SdkConfig;
import engine.core.AttributionListener;
import engine.core.DeepLinkParser;
import engine.core.EventDispatcher2;
import engine.core.NetworkConfig;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import engine.model.PropertyStore;
import event.store.EventRecord;
import facade.CoreFacade;
import remoteconfig.RemoteConfigManager;

/**
 * A small host app under Robolectric: it starts the stand-in backend and the SDK, runs the SDK's
 * jobs once, and prints what the backend received and what the callbacks got.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * A bare activity with only a title, so the lifecycle below runs without a layout or
     * resources.
     */
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Main");
        }
    }

    /**
     * Callbacks can arrive on SDK threads, so every access goes through the lock on this: told and
     * the synchronized block at the end.
     */
    private final List<String> callbacks = new ArrayList<>();

    private synchronized void told(String what) {
        callbacks.add(what);
    }

    /**
     * The name prefixes each record, so the network attribution listener and the deferred deep
     * link listener can be told apart in the output.
     */
    private static AttributionListener listener(final HostAppExample app, final String name) {
        return new AttributionListener() {
            @Override
            public void onSuccess(JSONObject data) {
                app.told(name + ".onSuccess " + data);
            }

            @Override
            public void onError(int code) {
                app.told(name + ".onError " + code);
            }
        };
    }

    @Test
    public void run() throws Exception {
        // JSON handed to StubBackend.start, with settings, params, attribution and deeplink
        // sections.
        String config = "{\"settings\":{\"receiverTimeout\":10},"
                + "\"params\":[{\"name\":\"button_color\",\"type\":1,\"value\":\"blue\",\"group_id\":\"g1\"}],"
                + "\"attribution\":{\"channel\":\"organic\"},"
                + "\"deeplink\":{\"turl_id\":\"t-1\",\"sedp_link\":\"app://open\"}}";
        StubBackend backend = StubBackend.start(config);
        Application application = RuntimeEnvironment.getApplication();
        // The permissions a host app declares in its manifest.
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);

        // Start.
        SdkConfig sdkConfig = new SdkConfig();
        sdkConfig.recordSwitch = 1;
        NetworkConfig network = new NetworkConfig.Builder().withServerUrl(backend.url()).build();
        network.setCallback(listener(this, "attribution"));
        SdkCore.getInstance().setReportCallback(code -> told("distinct id result " + code));
        SdkCore.getInstance().setDeepLinkListener((code, info) -> told("deep link " + code
                + (info == null ? "" : " " + info)));
        SdkCore.getInstance().setAttributionListener(listener(this, "deferred deep link"));
        CoreFacade.getInstance().init(application, "example-app-key", sdkConfig, network);

        // User properties and account.
        new PropertyStore(application).putString("vip_level", "gold");
        SdkCore.getInstance().getAccountInfo().setAccountId("user-42");

        // Track events; the reporter sends them.
        JSONObject params = new JSONObject().put("level", 3);
        EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "level_up", null, params, null));
        TimestampRecorder.recordTimestamp("loading");
        EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_TIMER_EVENT, "loading", null, null, null));
        JSONObject purchase = new JSONObject().put("_pay_amount", 9.99).put("_currency_type", "USD").put("_order_id", "o-1");
        EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE, "", null, purchase, null));

        // An activity through its lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The activity is left stopped and is never destroyed.
        controller.create().start().resume().pause().stop();

        // Deep link and deferred deep link.
        DeepLinkParser.getInstance().parseDeepLink(Uri.parse("app://open?se_from=urlscheme&sedp_link=app%3A%2F%2Fopen&turl_id=t-1&campaign=spring"));
        new SettingService().fetchDeferredDeeplink();

        // An SDK record log.
        RecordLogHelper.recordEvent(20011, "example record log", null, "Example", "run()", 0);

        // The JS bridge.
        WebView webView = new WebView(application);
        SdkCore.getInstance().getJsAppInterface().webView = webView;
        SdkCore.getInstance().getJsAppInterface().getSEAppData("sesdk://interface/getSEAppData?funcName=onAppData");

        // Remote config.
        CountDownLatch remote = new CountDownLatch(1);
        new RemoteConfigManager().fetchAsyncWithValue("button_color", "red", value -> {
            told("remote config button_color = " + value);
            remote.countDown();
        });
        // The await result is ignored: if no answer comes within 20 s the run goes on, and the
        // remote-config line is simply absent.
        remote.await(20, TimeUnit.SECONDS);

        // Key-value store and the string-set codec.
        KeyValueManager.getInstance().putString("example_key", "kept");
        // Handed to StringSetCodec.decode at the end, read from offset 0 over its full length.
        byte[] set = {2, 'a', 'b', 1, 'c'};

        // Waits up to 20000 ms for an attribution request before flushing.
        backend.awaitRequests(StubBackend.ATTRIBUTION, 1, 20000);
        EventDispatcher2.getInstance().flush();
        // A fixed 3 s for the flushed events to reach the backend; nothing checks that they did.
        Thread.sleep(3000);

        // One debug-mode report, sent at once to the debug path.
        sdkConfig.setDebugModel(true);
        JSONObject debugEvent = new JSONObject().put("_event_name", "debug_check").put("_event_id", "d-1").put("_ts", System.currentTimeMillis());
        DebugReporter.getInstance().enqueue(new EventRecord(debugEvent.toString(), "d-1", 0, System.currentTimeMillis(), System.currentTimeMillis(), "debug_check", 100));
        backend.awaitRequests(StubBackend.DEBUG, 1, 20000);
        sdkConfig.setDebugModel(false);

        System.out.println("== The stand-in backend received");
        // TreeMap sorts by path, so the printed order is the same from run to run.
        Map<String, String> paths = new TreeMap<>();
        for (String path : new String[]{StubBackend.EVENTS, StubBackend.DEBUG, StubBackend.ATTRIBUTION,
                StubBackend.DEEPLINK, StubBackend.SETTINGS, StubBackend.REMOTE_CONFIG}) {
            paths.put(path, backend.received(path).size() + " request(s)"
                    + (path.startsWith("datareceiver") ? ", events " + backend.eventNames(path) : ""));
        }
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            System.out.println("  /" + entry.getKey() + ": " + entry.getValue());
        }
        System.out.println("== Callbacks and values");
        // Same lock as told, since late callbacks may still be adding lines.
        synchronized (this) {
            for (String line : callbacks) {
                System.out.println("  " + line);
            }
        }
        System.out.println("  distinct id: " + SystemInfoUtils.getDistinctIdMap());
        System.out.println("  key-value store: example_key = " + KeyValueManager.getInstance().getString("example_key", ""));
        System.out.println("  string set " + new JSONArray(StringSetCodec.INSTANCE.decode(set, 0, set.length)));
        // Stopped last, after every count has been read.
        backend.stop();
    }
}
