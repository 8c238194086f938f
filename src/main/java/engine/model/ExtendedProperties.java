package engine.model;

import app.util.PreferenceCache;

/**
 * This class is a model class for extending properties. 
 * It extends the CommonProperties class and adds the device ids and their lookups:
 * the GAID lookup's retry times and duration, the Amazon id, the OAID with its limit state,
 * lookup duration and retry times, and the event source.
 */
public class ExtendedProperties extends CommonProperties {
    /**
     * Attempt on which the GAID was found
     */
    public int gaidRetryTimes;

    /**
     * Amazon advertising id
     */
    public String amazonId;

    /**
     * Milliseconds the GAID lookup took
     */
    public int gaidDuration;

    /**
     * Milliseconds the OAID lookup took
     */
    public long oaidDuration;

    /**
     * Event source, where the current event is sent from
     */
    public String eventSource;

    /**
     * OAID, the device's open anonymous id
     */
    public String oaid;

    /**
     * Attempt on which the OAID was found
     */
    public int oaidRetryTimes;

    /**
     * OAID limit state ("close" once the OAID is known)
     */
    public String oaidLimitState;

    public int getGaidRetryTimes() {
        return gaidRetryTimes;
    }

    public String getAmazonId() {
        return amazonId;
    }

    public int getGaidDuration() {
        return gaidDuration;
    }

    public long getOaidDuration() {
        return oaidDuration;
    }

    public String getEventSource() {
        return eventSource;
    }

    public String getOaid() {
        return oaid;
    }

    public int getOaidRetryTimes() {
        return oaidRetryTimes;
    }

    public String getOaidLimitState() {
        return oaidLimitState;
    }

    /**
     * Holds whatever int it is given. No range is checked here.
     */
    public void setGaidRetryTimes(int gaidRetryTimes) {
        this.gaidRetryTimes = gaidRetryTimes;
    }

    public void setAmazonId(String amazonId) {
        this.amazonId = amazonId;
    }

    public void setGaidDuration(int gaidDuration) {
        this.gaidDuration = gaidDuration;
    }

    public void setOaidDuration(long oaidDuration) {
        this.oaidDuration = oaidDuration;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    /**
     * The retry count is set externally and is never incremented here.
     */
    public void setOaidRetryTimes(int oaidRetryTimes) {
        this.oaidRetryTimes = oaidRetryTimes;
    }

    public void setOaidLimitState(String oaidLimitState) {
        this.oaidLimitState = oaidLimitState;
    }

    /**
     * The overrides below only delegate to CommonProperties and add no behaviour. A getter or
     * setter change belongs in the superclass.
     */
    @Override
    public String getGaid() {
        return super.getGaid();
    }

    @Override
    public String getGaidLimitState() {
        return super.getGaidLimitState();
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
    public void setGaid(String id) {
        super.setGaid(id);
    }

    @Override
    public void setGaidLimitState(String gaidLimitState) {
        super.setGaidLimitState(gaidLimitState);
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
        PreferenceCache.putString("UUID", uuid);
    }
}
