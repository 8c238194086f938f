/*
 * Checks RemoteConfigManager against the remote config answer that StubBackend builds from
 * config(). The tests check typed values, caching of the combination id, experiment rows in
 * se_shunt, and the group ids added to later events. fetch() and fetchValue() turn the async
 * callbacks into blocking calls through a one-slot queue. The second test swaps in a new backend
 * and restarts the SDK, then stops the server to show that the last stored value, or the given
 * default, still answers.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.util.PreferenceCache;
import backend.StubBackend;
import engine.config.SdkConfig;
import engine.core.EventDispatcher2;
import engine.event.EventType;
import engine.event.TrackEvent;
import event.store.EventDbManager;
import testsupport.SdkTestBase;

public class RemoteConfigManagerTest extends SdkTestBase {

    private final RemoteConfigManager manager = new RemoteConfigManager();

    /**
     * Builds a config with two params: a string "btn_color" in group g1, and a numeric "exp_level"
     * of 3 in group g2 that also carries entity, subject and status fields.
     */
    private static String config(String color) {
        return "{\"combination_id\":\"c1\",\"params\":[{\"name\":\"btn_color\",\"type\":1,\"value\":\"" + color
                + "\",\"group_id\":\"g1\"},{\"name\":\"exp_level\",\"type\":2,\"value\":3,\"group_id\":\"g2\","
                + "\"entity_id\":\"e1\",\"subject_value\":\"s1\",\"status\":1}]}";
    }

    @Override
    protected String backendConfig() {
        return config("red");
    }

    private Object fetch(String key) throws Exception {
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        // ArrayBlockingQueue rejects null, so a null result is queued as JSONObject.NULL.
        manager.fetchAsync(key, result -> answer.add(result == null ? JSONObject.NULL : result));
        // Returns null if no answer comes within 20 s, and the test's assertion then fails on that
        // null.
        return answer.poll(20, TimeUnit.SECONDS);
    }

    private <V> Object fetchValue(String key, V defaultValue) throws Exception {
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        manager.fetchAsyncWithValue(key, defaultValue, result -> answer.add(result == null ? JSONObject.NULL : result));
        return answer.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void servedValuesAreTypedCachedAndTagEvents() throws Exception {
        startSdk(new SdkConfig());
        assertEquals("red", fetch("btn_color"));
        assertEquals(3, fetchValue("exp_level", 0));
        // Each of the two fetches above is expected to cause exactly one remote config request.
        assertEquals(2, backend.received(StubBackend.REMOTE_CONFIG).size());
        assertEquals("c1", PreferenceCache.getCachedString(RemoteConfigManager.CACHE_KEY_COMBINATION_ID, ""));
        // The all-params key answers with every param as a name-to-value object.
        assertEquals("{\"btn_color\":\"red\",\"exp_level\":3}", fetchValue(RemoteConfigManager.ALL_PARAMS_KEY, null).toString());
        try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase()
                .rawQuery("select count(*) from se_shunt where subjectId = 's1' and groupId = 'g2'", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }

        EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "rc_seen", null, null, null));
        settle(); // stored, then sent without waiting for the report timer
        EventDispatcher2.getInstance().flush();
        JSONObject properties = awaitEvent("rc_seen").getJSONObject("properties");
        // Both param groups appear on the later event: g1 in the plain group list, and g2, which
        // has the subject fields, in the experiment list.
        assertEquals("[\"g1\"]", properties.getJSONArray("_group_id_list").toString());
        assertEquals("[\"g2\"]", properties.getJSONArray("_experiment_group_id_list").toString());
        assertEquals("c1", properties.getString("_combination_id"));
    }

    @Test
    public void withoutServerTheLastStoredValueOrTheDefaultAnswers() throws Exception {
        startSdk(new SdkConfig());
        assertEquals("red", fetch("btn_color"));
        backend.stop();
        // A new server that serves "blue", followed by a new start, replaces the value stored as
        // "red".
        backend = StubBackend.start(config("blue"));
        startSdk(new SdkConfig());
        assertEquals("blue", fetch("btn_color"));

        backend.stop();
        // With no server, the value stored last still answers; an unknown key gives null, mapped
        // here to JSONObject.NULL, unless a default is passed.
        assertEquals("blue", fetch("btn_color"));
        assertEquals(JSONObject.NULL, fetch("unknown"));
        assertEquals("dflt", fetchValue("unknown", "dflt"));
    }
}
