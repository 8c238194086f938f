/*
 * Checks the identifiers the SDK puts on events. It covers the distinct id taken from the Android
 * ID, the handling of an Android ID the SDK refuses, and the advertising ids that are added unless
 * the GDPR switch is on. Each test starts the SDK, some of them twice, and reads the resulting
 * events back from the stub backend. startAndAwait counts _appStart events, so a second start must
 * produce a second one. The report callback is cleared after every test so it does not outlive
 * that test.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import device.oaid.OaidManager;
import engine.config.SdkConfig;
import engine.core.EventDispatcher2;
import engine.core.SdkCore;
import engine.event.EventType;
import engine.event.TrackEvent;
import testsupport.SdkTestBase;

public class DeviceIdsTest extends SdkTestBase {

    private static final String ANDROID_ID = "5d0c1a2b3e4f6789";

    @After
    public void clearCallback() {
        SdkCore.getInstance().setReportCallback(null);
    }

    /**
     * Polls until the given number of _appStart events exist, asserts that exact count and returns
     * the newest one.
     */
    private JSONObject startAndAwait(SdkConfig config, int starts) throws Exception {
        startSdk(config);
        long end = System.currentTimeMillis() + 20000;
        while (events("_appStart").size() < starts && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List<JSONObject> found = events("_appStart");
        assertEquals(starts, found.size());
        return found.get(starts - 1);
    }

    /**
     * Flushes every 200 ms while waiting, so the event goes out without waiting for a report
     * timer.
     */
    private JSONObject track(String name) throws Exception {
        EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, name, null, null, null));
        long end = System.currentTimeMillis() + 20000;
        while (events(name).isEmpty() && System.currentTimeMillis() < end) {
            EventDispatcher2.getInstance().flush();
            Thread.sleep(200);
        }
        return awaitEvent(name);
    }

    @Test
    public void distinctIdIsTheAndroidIdHashAndStableAcrossStarts() throws Exception {
        // Robolectric's secure settings supply this value as the device's Android ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        SdkCore.getInstance().setReportCallback(codes::add);

        JSONObject first = startAndAwait(new SdkConfig(), 1);
        // The distinct id is the encoded MD5 of the Android ID, and its type is 1001.
        assertEquals(Md5Helper.encode(Md5Helper.md5(ANDROID_ID)), first.getString("_distinct_id"));
        assertEquals(1001, first.getInt("_distinct_id_type"));
        assertEquals(ANDROID_ID, first.getString("_android_id"));

        JSONObject second = startAndAwait(new SdkConfig(), 2);
        assertEquals(first.getString("_distinct_id"), second.getString("_distinct_id"));
        // Two starts produced two codes of 0 in the report callback.
        assertEquals(List.of(0, 0), codes);
    }

    @Test
    public void invalidAndroidIdIsBlankedAndTheDistinctIdIsRandom() throws Exception {
        // With this Android ID the SDK leaves out _android_id and reports type 1002.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774D56D682E549C");
        JSONObject start = startAndAwait(new SdkConfig(), 1);
        assertEquals(1002, start.getInt("_distinct_id_type"));
        assertFalse(start.has("_android_id"));
    }

    @Test
    public void adIdsReachEventsUnlessTheGdprSwitchIsOn() throws Exception {
        startAndAwait(new SdkConfig(), 1);
        long end = System.currentTimeMillis() + 20000;
        // The advertising id arrives in the background; waiting for the cached adid keeps the
        // probe event from going out without it.
        while (PreferenceCache.getCachedString("adid", "").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        JSONObject event = track("ids_probe");
        // _gaid must match the id the advertising id client returns, and the common properties
        // must carry the same value.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), event.getString("_gaid"));
        assertEquals(OaidManager.getInstance().getOaid(), event.getString("_oaid"));
        JSONObject custom = event.getJSONObject("custom_properties");
        // In this setup the two state strings are "open" for the gaid and "close" for the oaid.
        assertEquals("open", custom.getString("gaidLimitSolarEngineState"));
        assertEquals("close", custom.getString("oaidLimitSolarEngineState"));
        assertEquals(event.getString("_gaid"), CommonProperties.buildCommonProperties().getString("_gaid"));

        SdkConfig gdpr = new SdkConfig();
        gdpr.gdprArea = true;
        // This is a second start with gdprArea set; events tracked after it carry none of the
        // three ids and no gaid state property.
        startAndAwait(gdpr, 2);
        event = track("ids_probe_gdpr");
        for (String key : new String[]{"_gaid", "_oaid", "_android_id"}) {
            assertFalse(key, event.has(key));
        }
        assertFalse(event.getJSONObject("custom_properties").has("gaidLimitSolarEngineState"));
    }

    @Test
    public void theAdIdLookupEndsAtTheFirstIdFoundAndARemovedIdLeavesTheCache() throws Exception {
        startAndAwait(new SdkConfig(), 1);
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        long end = System.currentTimeMillis() + 20000;
        while (!adId.equals(PreferenceCache.getCachedString("adid", "")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Removing the cached id, and checking that it is gone, shows that any id found afterwards
        // comes from fetchAdid.
        PreferenceCache.remove("adid");
        assertEquals("", PreferenceCache.getCachedString("adid", ""));

        AdIdManager.executor = null;
        // fetchAdid does its lookup on the calling thread here, so the cache holds the id as soon
        // as it returns.
        AdIdManager.fetchAdid(app);
        assertEquals(adId, PreferenceCache.getCachedString("adid", ""));
        // the reflective second lookup, which runs on that executor, was not needed
        assertNull(AdIdManager.executor);
    }
}
