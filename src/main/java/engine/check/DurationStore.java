package engine.check;

import org.json.JSONException;
import org.json.JSONObject;

import engine.core.SdkCore;

/**
 * The foreground duration already counted for the kept app-end data (se_appEnd_data) while its
 * session goes on, so a restart within the session timeout keeps counting from it; after the
 * timeout that data belongs to an ended session and the count starts at 0.
 */
public final class DurationStore {
    private DurationStore() {
    }

    public static long getDurationMillis() {
        int timeoutSeconds = SdkCore.getInstance().getRemoteConfig().sessionIntervalTime;
        // E.g. 1800 gives 1800000 ms; zero or negative gives 30000 ms.
        long timeout = timeoutSeconds > 0 ? timeoutSeconds * 1000L : 30000L;
        // With no stored exit time the gap is the whole current time, past any timeout, so the
        // count starts at 0.
        long gap = TimeUtils.now() - KeyValueManager.getInstance().getLong("exit_app_time", 0L);
        // a negative gap means the exit was before a reboot: that session has ended too
        if (gap < 0 || gap > timeout) {
            return 0L;
        }
        String appEndData = KeyValueManager.getInstance().getString("se_appEnd_data", "");
        if (EventJsonBuilder.isEmpty(appEndData)) {
            return 0L;
        }
        try {
            JSONObject data = new JSONObject(appEndData).optJSONObject("trackEventData");
            JSONObject properties = data == null ? null : data.optJSONObject("properties");
            // A missing trackEventData, properties or _duration counts as 0.
            return properties == null ? 0L : properties.optLong("_duration", 0L);
        } catch (JSONException e) {
            return 0L;
        }
    }
}
