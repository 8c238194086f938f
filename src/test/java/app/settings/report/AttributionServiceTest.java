/*
 * Starts the SDK against a stub backend whose attribution answer carries type "paid" and channel
 * "c1", then checks what the attribution listener receives. The listener, installed through the
 * network config, appends either the JSON text or the error code to a shared list under this
 * object's lock. awaitResult waits on that same lock until a matching entry shows up.
 */
package app.settings.report;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.util.AttributionCache;
import app.util.PreferenceCache;
import backend.StubBackend;
import engine.config.SdkConfig;
import engine.core.AttributionListener;
import engine.core.NetworkConfig;
import testsupport.SdkTestBase;

/**
 * Earlier tests' attribution timers may still post to this backend, so results are awaited by
 * value rather than by order or request count.
 */
public class AttributionServiceTest extends SdkTestBase {

    /**
     * Holds String data on success and Integer codes on error; every access goes through this
     * object's monitor.
     */
    private final List<Object> results = new ArrayList<>();

    @Override
    protected String backendConfig() {
        return "{\"attribution\":{\"attribution_type\":\"paid\",\"channel\":\"c1\"}}";
    }

    @Override
    protected NetworkConfig network() {
        NetworkConfig config = super.network();
        config.setCallback(new AttributionListener() {
            public void onSuccess(JSONObject data) { add(data.toString()); }
            public void onError(int code) { add(code); }
        });
        return config;
    }

    private synchronized void add(Object result) {
        results.add(result);
        // Wakes awaitResult, which releases the lock while it sits in wait(100).
        notifyAll();
    }

    /**
     * Scans the whole list each round, so an entry added before the call still counts; after 20
     * seconds it fails, listing the results and the attribution requests received.
     */
    private synchronized Object awaitResult(Predicate<Object> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Object result : results) {
                if (wanted.test(result)) {
                    return result;
                }
            }
            wait(100);
        }
        throw new AssertionError("results " + results + ", requests " + backend.received(StubBackend.ATTRIBUTION));
    }

    @Test
    public void attributionAfterInstallIsCachedForNextStart() throws Exception {
        startSdk(new SdkConfig());
        String data = (String) awaitResult(r -> r.toString().contains("c1"));
        assertEquals("paid", new JSONObject(data).getString("attribution_type"));
        assertEquals(data, AttributionCache.getAttributionCache().toString());
        assertEquals(APP_KEY, new JSONObject(backend.received(StubBackend.ATTRIBUTION).get(0)).getString("_appkey"));

        // The backend now answers status 100, so getting the same data again shows that the second
        // start reads the cache.
        backend.setStatus(StubBackend.ATTRIBUTION, 100);
        // The list is cleared under the lock because the callback may add from another thread;
        // without the clear, the first start's result would satisfy the next wait.
        synchronized (this) {
            results.clear();
        }
        startSdk(new SdkConfig());
        awaitResult(data::equals);
    }

    @Test
    public void serverStatusAndExpiredWindowEndInErrors() throws Exception {
        backend.setStatus(StubBackend.ATTRIBUTION, 100);
        startSdk(new SdkConfig());
        awaitResult(r -> r.equals(100));
        long end = System.currentTimeMillis() + 20000;
        // Waits until the SDK has stored the first request time, so the SDK's own write does not
        // follow and replace the backdated value below.
        while (PreferenceCache.getLongOrDefault("first_request_attr_time", 0L) == 0L && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        // Moves the time 16 × 24 × 3600 × 1000 = 1,382,400,000 ms back; the next start then ends
        // in error 1004.
        PreferenceCache.putLong("first_request_attr_time", System.currentTimeMillis() - 16 * 24 * 3600 * 1000L);
        startSdk(new SdkConfig());
        awaitResult(r -> r.equals(1004));
    }
}
