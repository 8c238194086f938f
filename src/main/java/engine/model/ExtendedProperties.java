package engine.model;

import app.util.PreferenceCache;

/**
 * This class is a model class for extending properties. 
 * It extends the CommonProperties class and adds several properties, 
 * such as status, event name, event priority, timestamp, event source, event ID, 
 * retry count, and event type.
 */
public class ExtendedProperties extends CommonProperties {
    /**
     * status
     */
    public int status;

    /**
     * event name
     */
    public String eventName;

    /**
     * Event priority
     */
    public int priority;

    /**
     * Timestamp of the event
     */
    public long timestamp;

    /**
     * Event source, where the current event is sent from
     */
    public String eventSource;

    /**
     * Event ID, used to identify unique events
     */
    public String eventId;

    /**
     * Number of retry attempts made to report the event
     */
    public int retryCount;

    /**
     * Event type
     */
    public String eventType;

    public int getStatus() {
        return status;
    }

    public String getEventName() {
        return eventName;
    }

    public int getPriority() {
        return priority;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getEventSource() {
        return eventSource;
    }

    public String getEventId() {
        return eventId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * Holds whatever int it is given. No range is checked here.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * The retry count is set externally and is never incremented here.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * The overrides below only delegate to CommonProperties and add no behaviour. A getter or
     * setter change belongs in the superclass.
     */
    @Override
    public String getSessionId() {
        return super.getSessionId();
    }

    @Override
    public String getAppName() {
        return super.getAppName();
    }

    @Override
    public String getUuid() {
        return super.getUuid();
    }

    @Override
    public boolean isDebugEnabled() {
        return super.isDebugEnabled();
    }

    @Override
    public boolean isDataCollectionEnabled() {
        return super.isDataCollectionEnabled();
    }

    @Override
    public void setSessionId(String id) {
        super.setSessionId(id);
    }

    @Override
    public void setAppName(String appName) {
        super.setAppName(appName);
    }

    @Override
    public void setDebugEnabled(boolean enable) {
        super.setDebugEnabled(enable);
    }

    @Override
    public void setDataCollectionEnabled(boolean enable) {
        super.setDataCollectionEnabled(enable);
    }

    /**
     * Device fields published by DeviceIdentityUtils, and the Meta install referrer a host may set.
     */
    public volatile String androidId;
    public volatile String userAgent;
    public volatile String manufacturer;
    public volatile String metaInstallReferrer;

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getMetaInstallReferrer() {
        return metaInstallReferrer;
    }

    public void setMetaInstallReferrer(String metaInstallReferrer) {
        this.metaInstallReferrer = metaInstallReferrer;
    }

    /**
     * getUuid reads the preference cache, so the UUID is kept there.
     */
    public void setUuid(String uuid) {
        PreferenceCache.putString2("UUID", uuid);
    }
}
