package engine.model;

import engine.event.EventType;

/**
 * App attribute.
 * Developers can customize the report of APP attributes, 
 * which can help users more accurately analyze user behavior data. 
 * The customized reporting items include: APP ID, 
 * APP Key, and APP version, etc
 */
public class AppAttributeEvent extends TrackEvent {

    /**
     * APP ID
     */
    public String appId;

    /**
     * APP Key
     */
    public String appKey;

    /**
     * App version
     */
    public String appVersion;

    /**
     * APP channel
     */
    public String channel;

    /**
     * Device ID
     */
    public String deviceId;

    /**
     * Country
     */
    public String country;

    /**
     * Province
     */
    public String province;

    /**
     * City
     */
    public String city;

    /**
     * Network Type
     */
    public String network;

    /**
     * Language
     */
    public String language;

    /**
     * Carrier
     */
    public String carrier;

    /**
     * The type is set from EventType.TRACK_EVENT_TYPE_APP_ATTR when the event is built. appName,
     * appKey and the other fields stay null until set.
     */
    public AppAttributeEvent() {
        super.setEventType(EventType.TRACK_EVENT_TYPE_APP_ATTR.getValue());
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getAppId() {
        return appId;
    }

    public String getLanguage() {
        return language;
    }

    public String getProvince() {
        return province;
    }

    public String getNetwork() {
        return network;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * deviceId is supplied by the caller. This class never reads it from the device.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
