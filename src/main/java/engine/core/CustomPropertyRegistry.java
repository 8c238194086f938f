package engine.core;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.EventUtil;

import engine.model.AppLifecycleEvent;

/**
 * The host's custom properties for the install, start and end events; those under All go with
 * each of them, and a property set for the event itself wins.
 */
public final class CustomPropertyRegistry {
    private static final CustomPropertyRegistry INSTANCE = new CustomPropertyRegistry();
    private final Map<AppLifecycleEvent, JSONObject> properties = new EnumMap<>(AppLifecycleEvent.class);

    public static CustomPropertyRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void setProperties(AppLifecycleEvent event, JSONObject json) {
        // Stores the caller's object, not a copy, so the caller's later changes show in later
        // reads.
        properties.put(event, json);
    }

    public synchronized JSONObject getProperties(AppLifecycleEvent event) {
        // A new object each call; the stored JSONObjects themselves are never handed out.
        JSONObject result = new JSONObject();
        // All is copied first so that the event's own copy, done second, overwrites shared keys.
        EventUtil.copyJson(properties.get(AppLifecycleEvent.All), result);
        EventUtil.copyJson(properties.get(event), result);
        return result;
    }

    public JSONObject getPropertiesFor(AppLifecycleEvent event) {
        return getProperties(event);
    }
}
