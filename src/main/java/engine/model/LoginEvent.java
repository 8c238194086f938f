package engine.model;

import engine.event.EventType;

/**
 * Log in event, tracks the user's login behavior.
 */
public class LoginEvent extends TrackEvent {

    /**
     * The type of account.
     */
    public String accountType;

    /**
     * Account ID
     */
    public String accountId;

    /**
     * The login type is fixed at construction.
     */
    public LoginEvent() {
        super.setEventType(EventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN.getValue());
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
