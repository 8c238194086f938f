/*
 * Checks the deferred deeplink fetch in SettingService. A good answer is passed to the attribution
 * listener as JSON and its turl_id is stored, while each failure gives one error code. fetch()
 * installs a listener, runs the fetch and expects exactly one result as soon as the fetch returns,
 * so the test depends on the fetch reporting before it returns.
 */
package app.settings.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;
import engine.check.KeyValueManager;
import engine.config.SdkConfig;
import engine.core.AttributionListener;
import engine.core.SdkCore;
import testsupport.SdkTestBase;

public class SettingServiceTest extends SdkTestBase {

    /**
     * Only the test thread touches this list, since the callback has to arrive before
     * fetchDeferredDeeplink returns.
     */
    private final List<Object> results = new ArrayList<>();

    @Override
    protected String backendConfig() {
        return "{\"deeplink\":{\"turl_id\":\"t9\",\"sedp_link\":\"page9\"}}";
    }

    private Object fetch() {
        results.clear();
        SdkCore.getInstance().setAttributionListener(new AttributionListener() {
            public void onSuccess(JSONObject data) { results.add(data.toString()); }
            public void onError(int code) { results.add(code); }
        });
        new SettingService().fetchDeferredDeeplink();
        assertEquals(1, results.size());
        return results.get(0);
    }

    @After
    public void dropListener() {
        SdkCore.getInstance().setAttributionListener(null);
    }

    @Test
    public void deferredDeeplinkGivesDataAndStoresTurlId() throws Exception {
        startSdk(new SdkConfig());
        // A negative starting value lets the last assertion see that a successful fetch sets a
        // non-negative duration.
        SdkCore.getInstance().getLaunchInfo().setDeferredDeeplinkDuration(-5);
        assertEquals("{\"turl_id\":\"t9\",\"sedp_link\":\"page9\"}", fetch());
        assertEquals("t9", KeyValueManager.getInstance().getString("turl_id", ""));
        assertEquals(APP_KEY, new JSONObject(backend.received(StubBackend.DEEPLINK).get(0)).getString("_appkey"));
        assertTrue(SdkCore.getInstance().getLaunchInfo().getDeferredDeeplinkDuration() >= 0);
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        startSdk(new SdkConfig());
        backend.setStatus(StubBackend.DEEPLINK, 100);
        assertEquals(1105, fetch());
        backend.setStatus(StubBackend.DEEPLINK, 500);
        assertEquals(1104, fetch());
        // Binding to port 0 takes a free port; once the socket closes nothing listens there, so
        // the request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            SdkCore.getInstance().getNetworkConfig().serverUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        assertEquals(1102, fetch());
        // After the connection failure, the stored duration is -2.
        assertEquals(-2, SdkCore.getInstance().getLaunchInfo().getDeferredDeeplinkDuration());
    }
}
