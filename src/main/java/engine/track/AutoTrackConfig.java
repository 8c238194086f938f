/*
 * Holds one process-wide set of auto-tracking switches and the activity classes excluded from
 * tracking, shared by every caller of getInstance.
 */
package engine.track;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Which automatic tracking is on: page views (on by default), view clicks (off by default), and
 * the activities left out.
 */
public final class AutoTrackConfig {
    private static final AutoTrackConfig INSTANCE = new AutoTrackConfig();
    /**
     * Public and volatile, so a write on one thread is seen by readers on others without locking.
     */
    public volatile boolean enabled = true;
    public volatile boolean pageTrackEnabled = true;
    public volatile boolean viewTrackEnabled = false;
    /**
     * Copy-on-write: lookups take no lock and each add copies the set; adding a class twice keeps
     * one entry.
     */
    private final Set<Class<?>> ignoredActivities = new CopyOnWriteArraySet<>();

    public static AutoTrackConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPageTrackEnabled() {
        return pageTrackEnabled;
    }

    public boolean isViewTrackEnabled() {
        return viewTrackEnabled;
    }

    public void ignoreActivity(Class<? extends Activity> activityClass) {
        ignoredActivities.add(activityClass);
    }

    /**
     * Matches the exact runtime class only, so a subclass of an ignored activity is still tracked;
     * activity must not be null.
     */
    public boolean isActivityIgnored(Activity activity) {
        return ignoredActivities.contains(activity.getClass());
    }
}
