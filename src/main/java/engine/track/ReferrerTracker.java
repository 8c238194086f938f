package engine.track;

/**
 * The title and name of the last viewed page, the referrer of the next page view.
 */
public final class ReferrerTracker {
    private static final ReferrerTracker INSTANCE = new ReferrerTracker();
    /**
     * Volatile so a value set on one thread is seen by a page view on another. Both are null until
     * the first page is seen.
     */
    private volatile String referrerTitle;
    private volatile String referrerName;

    public static ReferrerTracker getInstance() {
        return INSTANCE;
    }

    public String getReferrerTitle() {
        return referrerTitle;
    }

    public void setReferrerTitle(String referrerTitle) {
        this.referrerTitle = referrerTitle;
    }

    public String getReferrerName() {
        return referrerName;
    }

    public void setReferrerName(String referrerName) {
        this.referrerName = referrerName;
    }
}
