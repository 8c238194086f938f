/*
 * Keeps user properties as one JSONObject in memory and mirrors it to the preference cache under
 * "se_user_property" as a JSON string. The constructor loads that string, and drops it and starts
 * empty if it fails to parse. Every mutator takes the lock, changes the in-memory object, then
 * rewrites the whole string through save in a finally block. The cache is therefore rewritten even
 * when the key is rejected or the put throws.
 */
package engine.model;

import static engine.check.EventJsonBuilder.isNotEmpty;
import static engine.check.EventJsonBuilder.isNotNull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.PreferenceCache;
import engine.core.SdkCore;

public class PropertyStore {
    public final PreferenceCache preferences;
    public JSONObject userProperties;
    /**
     * Mutators synchronize on this object; it is public, so outside code can hold it to group
     * several changes, while the constructor runs without it.
     */
    public Object lock = new Object();

    public PropertyStore(Context context) {
        // Taken from the given context before the cached read below.
        preferences = PreferenceCache.getInstance(context);
        JSONObject jsonObject;
        String data = PreferenceCache.getCachedString("se_user_property", "");
        if (isNotEmpty(data)) {
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                // Unparseable data is removed so the next start does not hit the same failure;
                // properties begin empty.
                PreferenceCache.remove("se_user_property");
                jsonObject = new JSONObject();
            }
        } else {
            jsonObject = new JSONObject();
        }
        userProperties = jsonObject;
    }

    /**
     * Write the properties to the preferences
     */
    private void save() {
        String data = "";
        // A null object is written as an empty string, and a non-null one as its JSON text, e.g.
        // {"level":3}.
        if (isNotNull(userProperties)) {
            data = userProperties.toString();
            if (!isNotEmpty(data)) return;
        }
        PreferenceCache.putString("se_user_property", data);
    }

    /**
     * Clear the Preference
     */
    public void clear() {
        synchronized (lock) {
            // A new empty object replaces the old one and is saved as "{}".
            userProperties = new JSONObject();
            save();
        }
    }

    /**
     * Accept double type
     *
     * @param k Key
     * @param v Value
     */
    public void putDouble(String k, double v) {
        // JSONObject rejects NaN and infinite doubles with a JSONException, which is reported and
        // leaves the previous value in place.
        synchronized (lock) {
            try {
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    userProperties.put(k, v);
                }
            } catch (JSONException e) {
                SdkCore.getInstance().getErrorReporter().report("SolarEngineSDK.PropertyManager", e.toString());
            } finally {
                save();
            }
        }
    }

    /**
     * Accept float type
     *
     * @param k Key
     * @param v Value
     */
    public void putFloat(String k, float v) {
        synchronized (lock) {
            try {
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    // The float is widened to double first, so 0.1f is stored as
                    // 0.10000000149011612.
                    userProperties.put(k, v);
                }
            } catch (JSONException e) {
                SdkCore.getInstance().getErrorReporter().report("SolarEngineSDK.PropertyManager", e.toString());
            } finally {
                save();
            }
        }
    }

    /**
     * Accept int type
     *
     * @param k Key
     * @param v Value
     */
    public void putInt(String k, int v) {
        synchronized (lock) {
            try {
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    // Errors here are swallowed without a report, unlike putDouble, putFloat,
                    // putJsonArray and putBoolean.
                    userProperties.put(k, v);
                }
            } catch (JSONException ignoredException) {
            } finally {
                save();
            }
        }
    }

    /**
     * Accept long type
     *
     * @param k Key
     * @param v Value
     */
    public void putLong(String k, long v) {
        synchronized (lock) {
            try {
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    userProperties.put(k, v);
                }
            } catch (JSONException ignoredException) {
            } finally {
                save();
            }
        }
    }

    /**
     * Accept String type
     *
     * @param k Key
     * @param v Value
     */
    public void putString(String k, String v) {
        synchronized (lock) {
            try {
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    // On Android a null value removes the key instead of storing null.
                    userProperties.put(k, v);
                }
            } catch (JSONException ignoredException) {
            } finally {
                save();
            }
        }
    }

    /**
     * Accept JsonArray
     *
     * @param k Key
     * @param v Value
     */
    public void putJsonArray(String k, JSONArray v) {
        synchronized (lock) {
            try {
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    userProperties.put(k, v);
                }
            } catch (JSONException e) {
                SdkCore.getInstance().getErrorReporter().report("SolarEngineSDK.PropertyManager", e.toString());
            } finally {
                save();
            }
        }
    }

    /**
     * Accept Json object
     *
     * @param k Key
     * @param v Value
     */
    public void putJsonObject(String k, JSONObject v) {
        synchronized (lock) {
            try {
                // Keys that fail the isNotEmpty check, such as an empty string, are ignored but
                // still trigger a save.
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    userProperties.put(k, v);
                }
            } catch (JSONException ignoredException) {
            } finally {
                save();
            }
        }
    }

    /**
     * Accept boolean type values
     *
     * @param k Key
     * @param v Value
     */
    public void putBoolean(String k, boolean v) {
        synchronized (lock) {
            try {
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    userProperties.put(k, v);
                }
            } catch (JSONException e) {
                SdkCore.getInstance().getErrorReporter().report("SolarEngineSDK.PropertyManager", e.toString());
            } finally {
                save();
            }
        }
    }

    /**
     * Remove item
     *
     * @param k Key
     */
    public void remove(String k) {
        synchronized (lock) {
            try {
                if (isNotNull(userProperties) && isNotEmpty(k)) {
                    // Removing a missing key changes nothing, but the object is still saved.
                    userProperties.remove(k);
                }
            } catch (Exception ignored) {
            } finally {
                save();
            }
        }
    }
}
