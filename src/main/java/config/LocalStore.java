package config;

import static engine.check.EventJsonBuilder.isEmpty;
import static engine.check.EventJsonBuilder.isNotNull;
import static engine.check.EventJsonBuilder.isNull;

import event.store.EventDbManager;
import event.store.RemoteConfig;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import remoteconfig.RemoteConfigManager;

/**
 * Remote-config values kept in se_remote_config. A row's value is stored as JSON text (see
 * toStoredText) and read back as String, Integer, Long, Double, Boolean, JSONObject or JSONArray.
 */
public final class LocalStore {

    private static final LocalStore INSTANCE = new LocalStore();

    private LocalStore() {
    }

    public static LocalStore getInstance() {
        return INSTANCE;
    }

    /**
     * The stored value of key, or null; the aggregate key answers all values as one JSONObject.
     */
    public Object getLocal(String key) {
        if (isEmpty(key)) {
            return null;
        }
        // Checked before the table lookup, so a row named like the aggregate key is never answered
        // on its own.
        if (key.equals(RemoteConfigManager.ALL_PARAMS_KEY)) {
            try {
                return getAll();
            } catch (JSONException e) {
                // Any failure answers null, not a partial object.
                return null;
            }
        }
        RemoteConfig row = EventDbManager.getInstance().findRemoteConfig(key);
        return isNull(row) ? null : readValue(row.value);
    }

    public Object getLocalOrDefault(String key, Object defaultValue) {
        return orDefault(getLocal(key), defaultValue);
    }

    /** The value of a freshly parsed row, or null. */
    public Object getFromRecord(RemoteConfig record) {
        return isNull(record) ? null : readValue(record.value);
    }

    public Object getFromRecordOrDefault(RemoteConfig record, Object defaultValue) {
        return orDefault(getFromRecord(record), defaultValue);
    }

    /** Every stored value by name; later rows win on a repeated name. */
    public JSONObject getAll() throws JSONException {
        JSONObject all = new JSONObject();
        List<RemoteConfig> rows = EventDbManager.getInstance().queryAllRemoteConfigs();
        for (RemoteConfig row : rows) {
            if (isNull(row) || isEmpty(row.name)) {
                continue;
            }
            Object value = readValue(row.value);
            // A null value is put as JSONObject.NULL, since putting null would drop the name.
            all.put(row.name, isNull(value) ? JSONObject.NULL : value);
        }
        return all;
    }

    /** All stored values as one JSONObject, or the default when none is stored. */
    public Object getAllOrDefault(Object defaultValue) {
        try {
            JSONObject all = getAll();
            // An empty object also gives the default, so rows without a name count as none stored.
            if (all.length() > 0) {
                return all;
            }
        } catch (JSONException ignored) {
            // answered with the default
        }
        return defaultValue;
    }

    /** The text a value is stored as: its JSON form, or null for a missing or null value. */
    public static String toStoredText(Object value) {
        // Missing values are stored as null; stored text "null" also reads back as null.
        if (isNull(value) || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String) {
            // Strings are quoted, so "42" is stored as "\"42\"" and reads back as a String, not an
            // Integer.
            return JSONObject.quote((String) value);
        }
        if (value instanceof Number) {
            try {
                return JSONObject.numberToString((Number) value);
            } catch (JSONException e) {
                // NaN and infinite numbers have no JSON form and are stored as null.
                return null;
            }
        }
        if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        // Any other type is stored as its quoted toString and reads back as a String.
        return JSONObject.quote(String.valueOf(value));
    }

    /** Parses stored text; text that is not one JSON value is answered as it is. */
    private static Object readValue(String text) {
        if (isNull(text)) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            // Text with more after the first value is answered whole, e.g. "1 2" stays the String
            // "1 2".
            if (tokener.nextClean() != 0) {
                return text;
            }
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            return text;
        }
    }

    /**
     * The value, converted to the default's type when they differ; the default when the value is
     * missing or cannot be converted.
     */
    private static Object orDefault(Object value, Object defaultValue) {
        if (isNull(value)) {
            return defaultValue;
        }
        // A null default takes the value as it is, whatever its type.
        if (isNull(defaultValue) || defaultValue.getClass().isInstance(value)) {
            return value;
        }
        // E.g. Integer 3 with a Long default gives 3L; "abc" with an Integer default gives the
        // default.
        Object converted = convert(value, defaultValue.getClass());
        return isNotNull(converted) ? converted : defaultValue;
    }

    private static Object convert(Object value, Class<?> target) {
        try {
            if (target == String.class) {
                return value.toString();
            }
            if (target == Boolean.class) {
                String text = value.toString();
                // Only "true" or "false", in any case, convert; "1" gives the default.
                if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                    return Boolean.valueOf(text);
                }
                return null;
            }
            if (Number.class.isAssignableFrom(target)) {
                // Narrowing has no range check: 3.9 as Integer gives 3, and 300 as Byte gives 44.
                Number number = value instanceof Number ? (Number) value
                        : new BigDecimal(value.toString().trim());
                if (target == Integer.class) {
                    return number.intValue();
                } else if (target == Long.class) {
                    return number.longValue();
                } else if (target == Double.class) {
                    return number.doubleValue();
                } else if (target == Float.class) {
                    return number.floatValue();
                } else if (target == Short.class) {
                    return number.shortValue();
                } else if (target == Byte.class) {
                    return number.byteValue();
                }
                // Other Number targets, such as BigDecimal, give the default.
                return null;
            }
            if (target == JSONObject.class) {
                return new JSONObject(value.toString());
            }
            if (target == JSONArray.class) {
                return new JSONArray(value.toString());
            }
        } catch (NumberFormatException | JSONException e) {
            return null;
        }
        return null;
    }
}
