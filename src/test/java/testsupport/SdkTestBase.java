package testsupport;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.PreferenceCache;
import backend.StubBackend;
import engine.check.KeyValueManager;
import engine.check.KeyValueStore;
import engine.config.SdkConfig;
import engine.core.NetworkConfig;
import engine.core.SdkCore;
import facade.CoreFacade;

/**
 * Starts the stand-in backend and the SDK the way a host app does, in a fresh Robolectric app.
 * The SDK keeps process-wide state, so each test first points that state at its own app.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class SdkTestBase {

    protected static final String APP_KEY = "test-app-key";
    protected StubBackend backend;
    protected Application app;

    protected String backendConfig() {
        return "{}";
    }

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = StubBackend.start(backendConfig());
        PreferenceCache.prefs = null;
        PreferenceCache.instance = null;
        PreferenceCache.memoryCache.clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected NetworkConfig network() {
        return new NetworkConfig.Builder().withServerUrl(backend.url()).build();
    }

    /**
     * One start of the SDK; the key-value store is reopened on this app's files.
     */
    protected void startSdk(SdkConfig config) {
        SdkCore.getInstance().init(app, APP_KEY, config, network());
        KeyValueManager.getInstance().storage = new KeyValueStore.Builder(SdkCore.getInstance().getStorageKey(), "se_fk_sp").build();
        CoreFacade.getInstance().init(app, APP_KEY, config, network());
    }

    protected void await(String path, int count) {
        if (!backend.awaitRequests(path, count, 20000)) {
            throw new AssertionError("no " + count + " requests at " + path + ": " + backend.received(path));
        }
    }

    /**
     * Waits until an event of that name reached the receiver and returns the last one.
     */
    protected JSONObject awaitEvent(String name) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> found = events(name);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " in " + backend.eventNames(StubBackend.EVENTS));
    }

    protected List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String body : backend.received(StubBackend.EVENTS)) {
            JSONArray array = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                if (name.equals(event.optString("_event_name"))) {
                    found.add(event);
                }
            }
        }
        return found;
    }
}
