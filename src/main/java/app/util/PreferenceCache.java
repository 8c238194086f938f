/*
 * Wraps one SharedPreferences file in static accessors. A static HashMap is placed in front of
 * string reads for three device-id keys. getInstance or the constructor must run once with a
 * context before any accessor is used.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import engine.check.EventJsonBuilder;

import java.util.HashMap;

public class PreferenceCache {
    public static PreferenceCache instance;
    /**
     * Every static accessor dereferences this field, so calling one before initialisation throws
     * NullPointerException.
     */
    public static SharedPreferences prefs;
    /**
     * getCachedString serves only "adid", "distinct_id" and "android_id" from this map. Other keys
     * are stored in it but always read from prefs.
     */
    public static HashMap<String, String> memoryCache = new HashMap<>();

    /**
     * The application context is used, so an activity passed in is not kept alive. A second
     * construction leaves the existing prefs in place.
     */
    public PreferenceCache(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("solar_engine_sp",
                    Context.MODE_PRIVATE);
        }
    }

    public static PreferenceCache getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceCache(context);
        }

        return instance;
    }

    public static boolean containsKey(String key) {
        return prefs.contains(key);
    }

    public static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * The plain getters use fixed defaults: false, -1 or "". A stored -1 therefore cannot be told
     * apart from a missing entry.
     */
    public static int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    public static long getLong(String key) {
        return prefs.getLong(key, -1);
    }

    public static String getString(String key) {
        return prefs.getString(key, "");
    }

    public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getIntOrDefault(String key, int defaultValue) {
      return prefs.getInt(key, defaultValue);
    }

    public static long getLongOrDefault(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    // Device ids are served from memory once they have been read or written.
    public static String getCachedString(String key, String defaultValue) {
        String strValue;
        if ((key.equals("adid") || key.equals("distinct_id") || key.equals("android_id")) && memoryCache.containsKey(key)) {
            strValue = memoryCache.get(key);
        } else {
            strValue = prefs.getString(key, defaultValue);
            // Empty values and defaults are not cached, so an absent or empty id is read from
            // storage again on each call.
            if (EventJsonBuilder.isNotEmpty(strValue) && prefs.contains(key)) {
                memoryCache.put(key, strValue);
            }
        }
        return strValue;
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static void putString(String key, String value) {
        // Only those three keys with a non-empty value go into memory. Any other write, including
        // an empty value for an id key, removes the memory copy, so the next read goes back to
        // prefs.
        if ((key.equals("adid") || key.equals("distinct_id") || key.equals("android_id")) && (EventJsonBuilder.isNotEmpty(key) && EventJsonBuilder.isNotEmpty(value))) {
            memoryCache.put(key, value);
        } else {
            memoryCache.remove(key);
        }
        // apply() updates the in-memory preference values at once and writes them to disk in the
        // background.
        prefs.edit().putString(key, value).apply();
    }

    // Also removes array-style entries stored as key_length and key[i].
    public static void remove(String key) {
        if (containsKey(key + "_length")) {
            int length = getInt(key + "_length");
            // The check length >= 0 skips the loop when getInt returns its -1 default. For
            // example, with key_length = 2, key[0] and key[1] are removed.
            if (length >= 0) {
                prefs.edit().remove(key + "_length").apply();
                for (int index = 0; index < length; index++) {
                    prefs.edit().remove(key + "[" + index + "]").apply();
                }
            }
        }
        prefs.edit().remove(key).apply();
        // Clearing the memory copy keeps getCachedString from returning a removed id.
        memoryCache.remove(key);
    }
}
