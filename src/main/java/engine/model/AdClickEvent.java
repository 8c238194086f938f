package engine.model;

import engine.event.EventType;

/**
 * Advertising click event.
 * After accessing the ad click event, users can track the clicks of the ad network.
 */
public class AdClickEvent extends TrackEvent {

    /**
     * Ad Network the event belongs to
     */
    public String adNetwork;

    /**
     * Ad ID
     */
    public String adId;

    /**
     * Ad Position
     */
    public int adPosition;

    /**
     * Ad Source
     */
    public String adSource;


    /**
     * Each subclass fixes its event type in its constructor. Calling setEventType later replaces
     * it.
     */
    public AdClickEvent() {
        super.setEventType(EventType.TRACK_EVENT_TYPE_AD_CLICK.getValue());
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getAdId() {
        return adId;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public String getAdSource() {
        return adSource;
    }

    public void setAdNetwork(String adNetwork) {
        this.adNetwork = adNetwork;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * Any int is accepted. No range is checked.
     */
    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }
}
