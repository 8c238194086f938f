package engine.model;

import engine.event.EventType;

/**
 * Ad impression report, 
 * the report includes: ad format, ad network, ad unit id, ad income, ad status.
 */
public class AdImpressionEvent extends TrackEvent {

    /**
     * Advertising network ID
     */
    public String adNetwork;

    /**
     * Ad ID
     */
    public String adUnitId;

    /**
     * Ad Name
     */
    public String adName;

    /**
     * Ad format
     */
    public String adFormat;

    /**
     * Ad placement
     */
    public String adPlacement;

    /**
     * Ad revenue
     */
    public double revenue;

    /**
     * The number of times the ad was displayed
     */
    public int impressionCount;

    /**
     * Is the ad revenue paid
     */
    public boolean paid;

    /**
     * The event type is fixed to the impression type at construction.
     */
    public AdImpressionEvent() {
        super.setEventType(EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION.getValue());
    }

    public String getAdPlacement() {
        return adPlacement;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getImpressionCount() {
        return impressionCount;
    }

    public String getAdName() {
        return adName;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setAdPlacement(String adPlacement) {
        this.adPlacement = adPlacement;
    }

    public void setAdFormat(String adFormat) {
        this.adFormat = adFormat;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Any int is accepted, including zero or negative counts.
     */
    public void setImpressionCount(int impressionCount) {
        this.impressionCount = impressionCount;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    /**
     * The revenue is stored as a raw double. No currency field exists on this event, and NaN is
     * not rejected.
     */
    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public void setAdNetwork(String adNetwork) {
        this.adNetwork = adNetwork;
    }

    /**
     * paid defaults to false until set.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
