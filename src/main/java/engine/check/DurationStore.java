package engine.check;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The foreground duration already counted for the kept app-end data (se_appEnd_data), so a
 * session that goes on after a restart keeps counting from it.
 */
public final class DurationStore {
    private DurationStore() {
    }

    public static long getDurationMillis() {
        String appEndData = KeyValueManager.getInstance().getString("se_appEnd_data", "");
        if (EventJsonBuilder.isEmpty(appEndData)) {
            return 0L;
        }
        try {
            JSONObject data = new JSONObject(appEndData).optJSONObject("trackEventData");
            JSONObject properties = data == null ? null : data.optJSONObject("properties");
            return properties == null ? 0L : properties.optLong("_duration", 0L);
        } catch (JSONException e) {
            return 0L;
        }
    }
}
