/*
 * Names each dispatched event type and gives it a fixed code from 1 to 19. EventBuilder turns a
 * code back into a type by scanning for the matching code, so the codes must stay distinct.
 */
package engine.event;

/**
 * The dispatched event types: each has its event name (empty for custom and timer events, which
 * take the caller's name) and the code that picks its tracker in EventBuilder.
 */
public enum EventType {
    TRACK_EVENT_TYPE_APPLICATION_START("_appStart", 1),
    TRACK_EVENT_TYPE_APPLICATION_INSTALL("_appInstall", 2),
    TRACK_EVENT_TYPE_APPLICATION_QUIT("_appEnd", 3),
    TRACK_EVENT_TYPE_APPLICATION_PURCHASE("_appPur", 4),
    TRACK_EVENT_TYPE_APPLICATION_ORDER("_appOrder", 5),
    TRACK_EVENT_TYPE_APPLICATION_REGISTER("_appReg", 6),
    TRACK_EVENT_TYPE_APPLICATION_LOGIN("_appLogin", 7),
    TRACK_EVENT_TYPE_APPLICATION_IMPRESSION("_appImp", 8),
    TRACK_EVENT_TYPE_AD_CLICK("_appClick", 9),
    TRACK_EVENT_TYPE_APP_ATTR("_appAttr", 10),
    TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN("_appViewScreen", 11),
    TRACK_EVENT_TYPE_APPLICATION_CLICK("_applicationClick", 12),
    TRACK_EVENT_TYPE_APP_RE_ENGAGEMENT("_appReEngagement", 13),
    TRACK_EVENT_TYPE_DELETE("_delete", 14),
    TRACK_EVENT_TYPE_SDK_RECORD("sesdk_recordLog", 15),
    TRACK_EVENT_TYPE_USER_SET("_userSet", 16),
    TRACK_EVENT_TYPE_APPLICATION_START_SINGLE("_appStartSingle", 17),
    /**
     * If the caller also gives no name, TrackEvent falls back to this empty string, and the
     * event's name stays empty.
     */
    TRACK_EVENT_TYPE_CUSTOM_EVENT("", 18),
    TRACK_EVENT_TYPE_TIMER_EVENT("", 19);

    /**
     * The name is the only string a constant carries; getName, getValue, getKey and getTypeName
     * all return it.
     */
    private final String name;
    /**
     * Set explicitly, so reordering the constants leaves each code unchanged.
     */
    private final int code;

    EventType(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return name;
    }

    public String getKey() {
        return name;
    }

    public String getTypeName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
