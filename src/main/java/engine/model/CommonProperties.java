/*
 * Holds device and session values that event builders read, as volatile public fields with plain
 * getters and setters, so a write on one thread is seen by readers on others without locking.
 * Three getters read outside the object: the distinct ID and turl ID fall back to stored values
 * only while their field is empty, and the UUID is always read from the preference cache. Writes
 * to several fields are not grouped, so a reader can see some fields updated and others not yet.
 */
package engine.model;

import android.text.TextUtils;

import app.util.PreferenceCache;
import engine.check.KeyValueManager;

/**
 *  Common properties shared by the event models, such as the GAID, bundle ID,
 *  account source, distinct ID and its type, the GAID limit state, device model, OS version,
 *  turl ID, deeplink URL and channel code.
 *  It also holds whether data collection is enabled and whether the debug mode is enabled.
 */
public abstract class CommonProperties {
    public volatile String gaid;
    public volatile String bundleId;
    public volatile String accountSource;
    public volatile String distinctId;
    public volatile int distinctIdType;
    public volatile String gaidLimitState;
    public volatile String deviceModel;
    public volatile String osVersion;
    public volatile String turlId;
    public volatile String deeplinkUrl;
    public volatile String channelCode;

    /**
     * Both flags start false, so collection and debug stay off until a setter turns them on.
     */
    public volatile boolean dataCollectionEnabled = false;
    public volatile boolean debugEnabled = false;
    
    public String getAccountSource() {
        return accountSource;
    }

    public String getDistinctId() {
        // falls back to the stored value while the field is not set
        if (TextUtils.isEmpty(distinctId)) {
            return PreferenceCache.getCachedString("distinct_id", "");
        }
        return distinctId;
    }

    public int getDistinctIdType() {
        return distinctIdType;
    }
    
    /**
     * Unlike getDistinctId, the fallback reads KeyValueManager rather than PreferenceCache; an
     * empty or null field, say after setTurlId(""), yields the stored "turl_id", or "" if none is
     * stored.
     */
    public String getTurlId() {
        if (TextUtils.isEmpty(turlId)) {
            return KeyValueManager.getInstance().getString("turl_id", "");
        } else {
            return turlId;
        }
    }

    public String getGaidLimitState() {
        return gaidLimitState;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * No field backs the UUID, so this returns "" until something has stored "UUID" in the
     * preference cache.
     */
    public String getUuid() {
        return PreferenceCache.getCachedString("UUID", "");
    }

    public String getChannelCode() {
        return channelCode;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }

    public void setGaid(String id) {
        gaid = id;
    }

    public String getGaid() {
        return gaid;
    }

    public void setBundleId(String id) {
        this.bundleId = id;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setAccountSource(String source) {
        this.accountSource = source;
    }

    /**
     * Setting null or an empty string makes getDistinctId fall back to the cached "distinct_id"
     * again.
     */
    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }

    public void setDistinctIdType(int distinctIdType) {
        this.distinctIdType = distinctIdType;
    }

    public void setGaidLimitState(String gaidLimitState) {
        this.gaidLimitState = gaidLimitState;
    }

    public void setDeviceModel(String model) {
        this.deviceModel = model;
    }

    public void setOsVersion(String version) {
        this.osVersion = version;
    }

    public void setDebugEnabled(boolean enable) {
        this.debugEnabled = enable;
    }

    public void setDataCollectionEnabled(boolean enable) {
        this.dataCollectionEnabled = enable;
    }

    public void setTurlId(String turlId) {
        this.turlId = turlId;
    }

    public void setDeeplinkUrl(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }
}
