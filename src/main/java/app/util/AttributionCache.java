package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import engine.check.EventJsonBuilder;
import engine.core.SdkCore;

/**
 * Reads the cached attribution JSON; returns null when nothing is cached or the cached text does
 * not parse.
 */
public final class AttributionCache {
    public static JSONObject getAttributionCache() {
        String attributionCache = PreferenceCache.getCachedString("attribution_cache", "");
        if (EventJsonBuilder.isNotEmpty(attributionCache)) {
            try {
                return new JSONObject(attributionCache);
            } catch (JSONException e) {
                SdkCore.getInstance().getLogger().logError(e);
            }
        }
        return null;
    }
}
