/*
 * Runs activities through Robolectric lifecycles and checks the events LifecycleTracker produces.
 * These are page views, the app end with its duration, a new session after 30 seconds away, the
 * app-end data kept between runs, and view traversal on layout. ShadowSystemClock moves time
 * forward. Trackers are found among the application's registered lifecycle callbacks, and kill()
 * takes one out of service. Both the @After step and restart() call kill(), because a tracker left
 * registered would keep reacting to later activities. The app-end data lives in KeyValueManager
 * under se_appEnd_data and is read back through keptData().
 */
package engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import engine.check.KeyValueManager;
import engine.config.SdkConfig;
import engine.track.AutoTrackConfig;
import engine.track.PageInfoProvider;
import engine.track.ReferrerTracker;
import engine.track.TrackAnnotation;
import event.store.EventDbManager;
import testsupport.SdkTestBase;

public class LifecycleTrackerTest extends SdkTestBase {

    /**
     * Provides its own page name "home", page properties and the title "Home".
     */
    public static class HomeActivity extends Activity implements PageInfoProvider {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setTitle("Home");
        }

        @Override
        public String getPageName() {
            return "home";
        }

        @Override
        public JSONObject getPageProperties() {
            try {
                return new JSONObject().put("k", "v");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class PlainActivity extends Activity {
    }

    /**
     * The page view test expects no page view for this annotated activity.
     */
    @TrackAnnotation
    public static class AnnotatedActivity extends Activity {
    }

    /**
     * Made ignored at runtime through AutoTrackConfig.ignoreActivity in the page view test.
     */
    public static class IgnoredActivity extends Activity {
    }

    @After
    public void stopTrackers() {
        for (LifecycleTracker tracker : trackers()) {
            kill(tracker);
        }
        // The referrer is held by a singleton, so it is cleared for the next test.
        ReferrerTracker.getInstance().setReferrerTitle(null);
        ReferrerTracker.getInstance().setReferrerName(null);
    }

    @Test
    public void resumeStopAndExitCountdownSendPageViewAndAppEnd() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        startSdk(new SdkConfig());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        awaitDuration(1000);
        // Once the kept duration reaches 1000 ms, moving the clock one second lets the next tick
        // raise it to 2000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        awaitDuration(2000);
        home.pause().stop();
        LifecycleTracker tracker = trackers().get(0);
        // skips the 30 one-second ticks of the exit countdown to its last one
        JSONObject end = awaitEvents("_appEnd", 1, () -> tracker.exitTimer.countdown = 0).get(0);
        // _appEnd carries the 2000 ms that were kept before the stop.
        assertEquals(2000, end.getJSONObject("properties").getLong("_duration"));
        JSONObject view = awaitEvent("_appViewScreen").getJSONObject("properties");
        assertEquals("Home", view.getString("_page_title"));
        // _page_name is the canonical class name, not the getPageName() value, which the page view
        // test sees as _referrer_name.
        assertEquals(HomeActivity.class.getCanonicalName(), view.getString("_page_name"));
    }

    @Test
    public void onlyAResumeAfterThirtySecondsStartsANewSession() throws Exception {
        startSdk(new SdkConfig());
        awaitEvent("_appStart");
        ActivityController<PlainActivity> page = Robolectric.buildActivity(PlainActivity.class).setup();
        String first = SdkCore.getInstance().getSessionId();
        page.pause().stop();
        // 29 seconds in the background keeps the session id, while 30 seconds makes a new one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        page.restart().resume();
        assertEquals(first, SdkCore.getInstance().getSessionId());
        page.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        page.restart().resume();
        String second = SdkCore.getInstance().getSessionId();
        assertNotEquals(first, second);
        // The second _appStart carries the new session id.
        List<JSONObject> starts = awaitEvents("_appStart", 2, null);
        assertEquals(second, starts.get(1).getString("_session_id"));
    }

    @Test
    public void pageViewsCarryTheReferrerAndSkipAnnotatedAndIgnoredActivities() throws Exception {
        // Set before the SDK starts, so IgnoredActivity produces no page view.
        AutoTrackConfig.getInstance().ignoreActivity(IgnoredActivity.class);
        startSdk(new SdkConfig());
        // Flushing while waiting sends the page views without waiting for the report timer.
        Runnable flush = () -> EventDispatcher2.getInstance().flush();
        Robolectric.buildActivity(HomeActivity.class).setup();
        JSONObject home = awaitEvents("_appViewScreen", 1, flush).get(0);
        assertEquals("v", home.getJSONObject("custom_properties").getString("k"));
        Robolectric.buildActivity(AnnotatedActivity.class).setup();
        Robolectric.buildActivity(IgnoredActivity.class).setup();
        Robolectric.buildActivity(PlainActivity.class).setup();
        // Two views appear in all, for Home and Plain; the annotated and ignored activities add
        // none.
        List<JSONObject> views = awaitEvents("_appViewScreen", 2, flush);
        JSONObject plain = views.get(1).getJSONObject("properties");
        assertEquals(PlainActivity.class.getCanonicalName(), plain.getString("_page_name"));
        // Plain's referrer is Home, the last page viewed: its title as the referrer title and
        // getPageName()'s "home" as the referrer name.
        assertEquals("Home", plain.getString("_referrer_title"));
        assertEquals("home", plain.getString("_referrer_name"));
    }

    @Test
    public void keptAppEndDataIsSentOnceOnTheNextSession() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        startSdk(new SdkConfig());
        // Stopping the only activity lets the kept data reach a duration of 1000 ms before the
        // restart.
        Robolectric.buildActivity(PlainActivity.class).setup().pause().stop();
        awaitDuration(1000);
        String kept = keptEventId();
        restart();
        // After the restart, the kept data is sent as _appEnd with its stored event id and its
        // 1000 ms duration.
        JSONObject end = awaitEvent("_appEnd");
        assertEquals(kept, end.getString("_event_id"));
        assertEquals(1000, end.getJSONObject("properties").getLong("_duration"));
        // New kept data with a different event id, together with an empty event table, shows the
        // old data was replaced once it was sent.
        waitFor(() -> !keptEventId().isEmpty() && !kept.equals(keptEventId()));
        waitFor(() -> EventDbManager.getInstance().countTrackEvents() == 0);
        restart();
        // A second restart sends a second _appEnd with another id, so the first kept data was sent
        // only once.
        List<JSONObject> ends = awaitEvents("_appEnd", 2, null);
        assertNotEquals(kept, ends.get(1).getString("_event_id"));
    }

    @Test
    public void aStoppedScreenIsNoLongerTraversedOnLayout() throws Exception {
        // viewTrackEnabled is a shared setting, so the finally block turns it off again.
        AutoTrackConfig.getInstance().viewTrackEnabled = true;
        try {
            startSdk(new SdkConfig());
            ActivityController<PlainActivity> page = Robolectric.buildActivity(PlainActivity.class).setup();
            ViewGroup root = page.get().findViewById(android.R.id.content);
            page.pause().stop();
            View late = new View(page.get());
            late.setClickable(true);
            root.addView(late);
            // With the screen stopped, a layout pass leaves the new clickable view without an
            // accessibility delegate.
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            assertNull(late.getAccessibilityDelegate());
            page.restart().resume();
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            // After resume, the same layout pass gives the view a delegate.
            assertNotNull(late.getAccessibilityDelegate());
        } finally {
            AutoTrackConfig.getInstance().viewTrackEnabled = false;
        }
    }

    /** A new process: the old tracker goes away with it, and the SDK starts again 31 s later. */
    private void restart() {
        for (LifecycleTracker tracker : trackers()) {
            kill(tracker);
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        startSdk(new SdkConfig());
    }

    /**
     * Unregisters the tracker, cancels its exit countdown if one is running, and quits its
     * handler's looper so no more queued ticks run.
     */
    private void kill(LifecycleTracker tracker) {
        app.unregisterActivityLifecycleCallbacks(tracker);
        if (tracker.exitTimer != null) {
            tracker.exitTimer.cancelTimer();
        }
        tracker.handler.getLooper().quit();
    }

    private List<LifecycleTracker> trackers() {
        List<LifecycleTracker> found = new ArrayList<>();
        // Application keeps its lifecycle callbacks in a private list, which is read through
        // reflection.
        List<Application.ActivityLifecycleCallbacks> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        for (Object callback : callbacks) {
            if (callback instanceof LifecycleTracker) {
                found.add((LifecycleTracker) callback);
            }
        }
        return found;
    }

    /** Waits until the kept app-end data counts that duration and the next tick is queued. */
    private void awaitDuration(long millis) throws InterruptedException {
        LifecycleTracker tracker = trackers().get(0);
        // optJSONObject covers the first polls, before any data has been kept.
        waitFor(() -> keptData().optJSONObject("properties") != null && keptData().optJSONObject("properties").optLong("_duration") == millis && tracker.handler.hasMessages(1003));
    }

    private JSONObject keptData() {
        try {
            // A missing entry reads as "", which JSONObject rejects; the catch then returns an
            // empty object, so callers see defaults.
            return new JSONObject(KeyValueManager.getInstance().getString("se_appEnd_data", ""))
                    .getJSONObject("trackEventData");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private String keptEventId() {
        // optString gives "" while no data has been kept.
        return keptData().optString("_event_id");
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Evaluates the condition once more after the loop, so a condition that turns true at the
        // deadline still passes.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the nudge, if given, before each sleep, and asserts the exact count, so extra events
     * also fail the test.
     */
    private List<JSONObject> awaitEvents(String name, int count, Runnable nudge) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (events(name).size() < count && System.currentTimeMillis() < end) {
            if (nudge != null) {
                nudge.run();
            }
            Thread.sleep(100);
        }
        List<JSONObject> found = events(name);
        assertEquals(count, found.size());
        return found;
    }
}
