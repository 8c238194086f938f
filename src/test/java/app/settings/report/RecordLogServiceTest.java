/*
 * Turns record logging on and checks how record logs reach the stub backend's events path under
 * two storage modes set in the remote config. sent() finds request bodies that mention a message,
 * and rowStates() reads the states of matching rows in se_record_log. In mode 0 a log goes out
 * directly and no row is kept. In mode 1 a failed send leaves one row in state 3 until a later
 * record log is sent successfully, and that success removes the earlier failed rows as well.
 */
package app.settings.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.RecordLogHelper;
import backend.StubBackend;
import engine.config.SdkConfig;
import engine.core.SdkCore;
import event.store.EventDbManager;
import testsupport.SdkTestBase;

public class RecordLogServiceTest extends SdkTestBase {

    private void startRecording(int mode) {
        SdkConfig config = new SdkConfig();
        config.recordSwitch = 1;
        startSdk(config);
        // The mode is set only after startSdk returns, and it applies to the record logs the test
        // writes from then on.
        SdkCore.getInstance().getRemoteConfig().allowLogEventStorage = mode;
    }

    private List<String> sent(String msg) {
        List<String> found = new ArrayList<>();
        for (String body : backend.received(StubBackend.EVENTS)) {
            if (body.contains(msg)) {
                found.add(body);
            }
        }
        return found;
    }

    private List<Integer> rowStates(String msg) {
        List<Integer> states = new ArrayList<>();
        // Holding the EventDbManager instance's monitor keeps SDK code that synchronizes on it
        // from changing rows during the read.
        synchronized (EventDbManager.getInstance()) {
            try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase()
                    .rawQuery("select state from se_record_log where eventData like ?", new String[]{"%" + msg + "%"})) {
                while (c.moveToNext()) {
                    states.add(c.getInt(0));
                }
            }
        }
        return states;
    }

    /** Asserts the moment the condition was seen: a later record log may take a failed row up again. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        // met keeps the result of the evaluation that ended the loop, so the assertion does not
        // call the condition again.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(met);
    }

    @Test
    public void recordLogIsSentToTheReceivePathInModeZero() throws Exception {
        startRecording(0);
        RecordLogHelper.recordEvent(20011, "probe-direct", null, "SDK.Test", "probe()", 0);
        waitFor(() -> !sent("probe-direct").isEmpty());

        JSONArray batch = new JSONArray(sent("probe-direct").get(0));
        // The direct send carries only this log, as a one-element array.
        assertEquals(1, batch.length());
        JSONObject log = batch.getJSONObject(0);
        assertEquals("sesdk_recordLog", log.getString("_event_name"));
        JSONObject record = log.getJSONObject("custom_properties");
        assertEquals(20011, record.getInt("record_type"));
        assertEquals("probe-direct", record.getString("record_msg"));
        assertTrue(log.getJSONObject("properties").has("_si"));
        // No row means that mode 0 did not store the log.
        assertTrue(rowStates("probe-direct").isEmpty());
    }

    @Test
    public void modeOneKeepsAFailedRowInStateThreeUntilALaterSuccess() throws Exception {
        startRecording(1);
        backend.setHttpCode(StubBackend.EVENTS, 500);
        RecordLogHelper.recordEvent(20011, "probe-failed", null, "SDK.Test", "probe()", 0);
        // At least three sends and exactly one row in state 3 mean the log was retried and kept as
        // a single failed row.
        waitFor(() -> sent("probe-failed").size() >= 3 && rowStates("probe-failed").equals(List.of(3)));

        backend.setHttpCode(StubBackend.EVENTS, 200);
        // an answer that is not JSON fails the same way
        backend.setRawAnswer(StubBackend.EVENTS, "<html>busy</html>");
        RecordLogHelper.recordEvent(20011, "probe-unread", null, "SDK.Test", "probe()", 0);
        waitFor(() -> sent("probe-unread").size() >= 3 && rowStates("probe-unread").equals(List.of(3)));

        // Setting null clears the raw answer, so the backend answers normally again.
        backend.setRawAnswer(StubBackend.EVENTS, null);
        RecordLogHelper.recordEvent(20011, "probe-later", null, "SDK.Test", "probe()", 0);
        // One successful record log removes the rows of all three messages, the two earlier failed
        // ones included.
        waitFor(() -> rowStates("probe-failed").isEmpty() && rowStates("probe-unread").isEmpty() && rowStates("probe-later").isEmpty());
    }
}
