/*
 * Registration event model: a TrackEvent typed as application-register at construction, holding
 * the registration method and user ID as public fields with plain accessors.
 */
package engine.model;

import engine.event.EventType;

/**
 * Register event, tracks the user's register behavior
 */
public class RegisterEvent extends TrackEvent {

    /**
     * Registration method
     */
    public String registerMethod;

    /**
     * User ID
     */
    public String userId;

    /**
     * Sets the type before any field, so a bare new RegisterEvent() is already tagged.
     */
    public RegisterEvent() {
        super.setEventType(EventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER.getValue());
    }

    public String getRegisterMethod() {
        return registerMethod;
    }

    public String getUserId() {
        return userId;
    }

    public void setRegisterMethod(String registerMethod) {
        this.registerMethod = registerMethod;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
