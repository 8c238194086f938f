package engine.cache;

import org.json.JSONObject;

/**
 * The host's custom ids, added to every event as _custom_id, _event_custom_id and _user_custom_id.
 */
public class CacheStrategy {
    private final JSONObject customId;
    private final JSONObject eventCustomId;
    private final JSONObject userCustomId;

    /**
     * The three objects are kept as passed, not copied, so later changes to them show in later
     * reads; none is checked for null.
     */
    public CacheStrategy(JSONObject customId, JSONObject eventCustomId, JSONObject userCustomId) {
        this.customId = customId;
        this.eventCustomId = eventCustomId;
        this.userCustomId = userCustomId;
    }

    public JSONObject getCustomId() {
        return customId;
    }

    public JSONObject getEventCustomId() {
        return eventCustomId;
    }

    public JSONObject getUserCustomId() {
        return userCustomId;
    }
}
