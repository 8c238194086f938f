package testsupport;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.report.EventReporter;
import app.util.AndroidIdProvider;
import app.util.PreferenceCache;
import backend.StubBackend;
import engine.check.KeyValueManager;
import engine.check.KeyValueStore;
import engine.config.SdkConfig;
import engine.core.EventDispatcher;
import engine.core.EventDispatcher2;
import engine.core.NetworkConfig;
import engine.core.SdkCore;
import facade.CoreFacade;
import http.HttpClient;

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

    /**
     * Subclasses override this to change what the backend serves.
     */
    protected String backendConfig() {
        return "{}";
    }

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A host app declares the network-state permission in its manifest.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        backend = StubBackend.start(backendConfig());
        // PreferenceCache keeps static state, so it is cleared to make it read this test's app
        // rather than the previous one.
        PreferenceCache.prefs = null;
        PreferenceCache.instance = null;
        PreferenceCache.memoryCache.clear();
        // The Android id is cached statically and is cleared for the same reason.
        AndroidIdProvider.androidId = null;
        // An earlier test's dispatcher thread may have died with that test's Android environment.
        EventDispatcher old = ReflectionHelpers.getField(EventDispatcher2.getInstance(), "dispatcher");
        if (old != null) {
            old.handler.getLooper().quit();
        }
        // With the field null, the next start builds a new dispatcher on a live thread.
        ReflectionHelpers.setField(EventDispatcher2.getInstance(), "dispatcher", null);
    }

    @After
    public void stopBackend() throws Exception {
        // Waits for the SDK's work before stopping the backend, so queued uploads still reach this
        // test's receiver.
        settle();
        backend.stop();
    }

    /**
     * Waits until the SDK's work of this test is done: the start steps, the dispatcher's queue, the
     * flushes and the uploads they enqueued, so that none of it lands in a later step or test.
     */
    protected void settle() throws Exception {
        ExecutorService starts = ReflectionHelpers.getField(CoreFacade.getInstance(), "startExecutor");
        // An empty task submitted behind the start steps, waited on for up to 20 s.
        starts.submit(() -> { }).get(20, TimeUnit.SECONDS);
        EventDispatcher dispatcher = ReflectionHelpers.getField(EventDispatcher2.getInstance(), "dispatcher");
        CountDownLatch idle = new CountDownLatch(1);
        // post returns false once the looper is quitting, and then no wait is made.
        if (dispatcher != null && dispatcher.handler.post(idle::countDown) && !idle.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the dispatcher thread is still busy");
        }
        ThreadPoolExecutor flushes = (ThreadPoolExecutor) EventReporter.getInstance().reportExecutor;
        ThreadPoolExecutor uploads = ReflectionHelpers.getField(HttpClient.getInstance(), "executor");
        long end = System.currentTimeMillis() + 20000;
        // Waits while any flush is running or queued, or any upload is running.
        while (flushes.getActiveCount() + flushes.getQueue().size() + uploads.getActiveCount() > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("flushes or uploads still running");
            }
            Thread.sleep(20);
        }
    }

    protected NetworkConfig network() {
        return new NetworkConfig.Builder().withServerUrl(backend.url()).build();
    }

    /**
     * One start of the SDK; the key-value store is reopened on this app's files.
     */
    protected void startSdk(SdkConfig config) {
        SdkCore.getInstance().init(app, APP_KEY, config, network());
        // Built between the two inits, using the storage key of SdkCore.init, so the facade's
        // start reads this app's files.
        KeyValueManager.getInstance().storage = new KeyValueStore.Builder(SdkCore.getInstance().getStorageKey(), "se_fk_sp").build();
        CoreFacade.getInstance().init(app, APP_KEY, config, network());
    }

    protected void await(String path, int count) {
        if (!backend.awaitRequests(path, count, 20000)) {
            // The failure message lists what did arrive at that path.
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
                // The newest matching event, since earlier ones may come from an earlier step.
                return found.get(found.size() - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " in " + backend.eventNames(StubBackend.EVENTS));
    }

    /**
     * The events of that name the receiver got, once per _event_id: a row that a new start finds
     * still marked as sending is sent again, and the receiver takes it as the same event.
     */
    protected List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (String body : backend.received(StubBackend.EVENTS)) {
            // A request body is either an array of events or a single event object.
            JSONArray array = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                // A repeated _event_id is counted only once.
                if (name.equals(event.optString("_event_name")) && ids.add(event.optString("_event_id"))) {
                    found.add(event);
                }
            }
        }
        return found;
    }
}
