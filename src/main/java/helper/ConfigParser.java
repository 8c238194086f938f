package helper;

import static engine.check.EventJsonBuilder.isEmpty;
import static engine.check.EventJsonBuilder.isNotNull;
import static engine.check.EventJsonBuilder.isNull;

import app.util.RecordLogHelper;

import config.LocalStore;

import engine.core.SdkCore;

import event.store.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import report.ReportData;

/**
 * Reads the remote-config answer and reports fetch results.
 *
 * <p>Answer "data": {"_combination_id": "...", "params": [item, ...]}; each item is one parameter:
 * {"name", "type" (1 remote-config parameter, 2 experiment parameter), "value" (any JSON value),
 * "group_id", "entity_id", "subject_name", "subject_value", "status", "data_status", "source"}.
 */
public final class ConfigParser {

    /**
     * Tag written with each result record log.
     */
    private static final String TAG = "SolarEngineSDK.GetRemoteConfigService";

    /** Record type of the remote-config result log. */
    public static final int RECORD_TYPE_RESULT = 20007;

    private ConfigParser() {
    }

    /**
     * The items of data's "params" as rows; items that are not objects or have no name are
     * skipped. Never null.
     */
    public static List<RemoteConfig> parseConfigs(JSONObject data) {
        // A fresh list on each call; callers may change it.
        List<RemoteConfig> records = new ArrayList<RemoteConfig>();
        if (isNull(data)) {
            return records;
        }
        JSONArray params = data.optJSONArray("params");
        if (isNull(params)) {
            return records;
        }
        for (int i = 0; i < params.length(); i++) {
            JSONObject item = params.optJSONObject(i);
            if (isNull(item)) {
                continue;
            }
            // optString turns a non-string name into its text; a missing name gives "" and the
            // item is skipped.
            String name = item.optString("name", "");
            if (isEmpty(name)) {
                continue;
            }
            RemoteConfig record = new RemoteConfig();
            record.name = name;
            // A missing type reads as 0, neither 1 nor 2, so the row is saved but gets no shunt
            // record.
            record.type = item.optInt("type");
            // Kept as JSON text so the value comes back with the type the server sent.
            record.value = LocalStore.toStoredText(item.opt("value"));
            // Missing text fields read as "", never null. Missing int fields below read as 0.
            record.groupId = item.optString("group_id", "");
            record.entityId = item.optString("entity_id", "");
            record.subjectName = item.optString("subject_name", "");
            record.subjectValue = item.optString("subject_value", "");
            record.status = item.optInt("status");
            record.dataStatus = item.optInt("data_status");
            record.source = item.optInt("source");
            records.add(record);
        }
        return records;
    }

    /**
     * The ids an event may carry: trimmed, without empty ones, and without commas, which separate
     * the cached list.
     */
    public static List<String> getGroupIds(List<String> groupIds) {
        List<String> result = new ArrayList<String>();
        if (isNull(groupIds)) {
            return result;
        }
        for (String groupId : groupIds) {
            // Null and empty ids are dropped.
            if (isEmpty(groupId)) {
                continue;
            }
            // Trimmed before commas are removed, so " 12,34 " becomes "1234" and " 1, 2" becomes
            // "1 2".
            String id = groupId.trim().replace(",", "");
            // An id that repeats after cleaning is kept once, at its first place.
            if (!isEmpty(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Sends the report as an SDK record log (sesdk_recordLog); the record switch decides as for
     * every record log.
     */
    public static void report(ReportData report) {
        if (isNull(report)) {
            return;
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("key", report.key);
            // JSONObject.NULL keeps the key with a JSON null. A Java null would drop the key.
            msg.put("value", isNotNull(report.value) ? report.value : JSONObject.NULL);
            msg.put("result_code", report.resultCode);
            // Missing texts are sent as "".
            msg.put("error_message", isNotNull(report.errorMessage) ? report.errorMessage : "");
            msg.put("device_id", isNotNull(report.deviceId) ? report.deviceId : "");
            msg.put("retry_count", report.retryCount);
            msg.put("request_cost", report.requestCost);
            msg.put("response_cost", report.responseCost);
            msg.put("final_cost", report.finalCost);
            msg.put("total_cost", report.totalCost);
            // The retry count goes into the message and is also passed on its own.
            RecordLogHelper.recordEvent(RECORD_TYPE_RESULT, msg.toString(), null, TAG,
                    "report(" + report.key + ")", report.retryCount);
        } catch (JSONException e) {
            // A JSON failure drops the report and is only logged.
            SdkCore.getInstance().getLogger().error(e);
        }
    }
}
