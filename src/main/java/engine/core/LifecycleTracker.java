/*
 * Derives app sessions, foreground time and page views from Activity lifecycle callbacks. A resume
 * after 30 seconds away, or after a reported quit, starts a session with a new id and a start
 * event. Messages 1001, 1002 and 1003 on a private HandlerThread then check whether the previous
 * session expired, build and persist an app-end event, and count foreground seconds. When the last
 * started activity stops, an ExitTimer waits about 30 seconds, reports the quit with the counted
 * duration and resets the count. Page views go through a short-lived executor.
 */
package engine.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import engine.check.DurationStore;
import engine.check.EventJsonBuilder;
import engine.check.KeyValueManager;
import engine.event.EventBuilder;
import engine.event.EventType;
import engine.event.TrackEvent;
import engine.model.RemoteConfig;
import engine.track.AutoTrackConfig;
import engine.track.PageInfoProvider;
import engine.track.ReferrerTracker;
import engine.track.TrackAnnotation;
import engine.view.ViewUtils;

import app.util.AppEndTracker;
import app.util.CommonUtil;
import app.util.PreferenceCache;
import app.util.SystemInfoUtils;

/**
 * 应用生命周期跟踪类
 *
 * @hide
 */
public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Hash codes of activities between onActivityStarted and onActivityStopped; an empty set means
     * no activity is visible.
     */
    public final Set<Integer> startedActivities;
    /**
     * elapsedRealtime of the last pause; -1 until the first pause, and set to 0 by ExitTimer after
     * it reports a quit so that the next resume starts a session.
     */
    public long lastPauseTime;
    /**
     * Latest exit countdown; replaced each time the app goes to the background and cancelled on
     * every resume.
     */
    public ExitTimer exitTimer;
    public LayoutObserver layoutObserver;
    /**
     * Bound to the thread made in initHandler; if creating it failed this stays null and
     * postDelayedMessage drops every message.
     */
    public Handler handler;
    /**
     * Seconds counted by message 1003; written on the handler thread and read by ExitTimer on its
     * Timer thread.
     */
    public int foregroundSeconds = 0;
    /**
     * Built by createQuitEvent and refreshed every second by AppEndTracker.attachAppEndData.
     */
    public TrackEvent appEndEvent;
    /**
     * Both flags are reloaded from preferences each time createQuitEvent builds a new app-end
     * event.
     */
    public boolean isFirstAppEnd = true;
    //是否首日
    public boolean isFirstDay = true;

    /**
     * Weak handle passed to each new ExitTimer.
     */
    public WeakReference<LifecycleTracker> selfReference;

    public LifecycleTracker() {
        this.startedActivities = new HashSet<>();
        this.selfReference = new WeakReference<>(this);
        // -1 rather than 0, so the first resume, with no exitTimer yet, sends no start event by
        // itself.
        this.lastPauseTime = -1;
        // The handler thread starts here, so messages posted from the first callbacks already have
        // a target.
        initHandler();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared with the resume time to decide whether a new session begins.
        lastPauseTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        Application.ActivityLifecycleCallbacks.super.onActivityPostStarted(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(final Activity activity) {

        if (EventJsonBuilder.isNull(activity)) {
            return;
        }

        if (EventJsonBuilder.isNotNull(exitTimer)) {
            // Coming back before the countdown ends cancels the pending quit report.
            exitTimer.cancelTimer();
        }

        long startMillis = SystemClock.elapsedRealtime();

        // A session starts when ExitTimer already reported a quit (lastPauseTime 0), or when the
        // pause lasted at least 30000 ms and an exit countdown was started. E.g. going to the
        // background with the pause at 100000 and resuming at 131000: 31000 >= 30000, so a start
        // event is sent and 1001 checks the old session.
        if (lastPauseTime == 0 || (startMillis - lastPauseTime >= 30000L && EventJsonBuilder.isNotNull(exitTimer))) {
            sendStartEvent();
            //启用定时计数器
            postDelayedMessage(1001, 0);
        }

        // Registers again the layout listener that onActivityStopped removed; attachListener
        // fetches the root view first.
        if (EventJsonBuilder.isNotNull(layoutObserver)) {
            layoutObserver.attachListener();
        }
        // A new single-thread executor on each resume keeps page-view work off the main thread;
        // shutdown lets the submitted task finish and then releases the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                dispatchPageView(activity);
            }
        });
        executorService.shutdown();
    }

    private void sendStartEvent() {
        // Each session start uses a fresh UUID as its id, which the JS bridge payload also reports
        // as _session_id.
        String uuid = SystemInfoUtils.generateUuid();
        SdkCore.getInstance().setSessionId(uuid);
        TrackEvent event = new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_START,
                "", null, null, null);
        EventDispatcher2.getInstance().track(event);
        EventDispatcher2.getInstance().flush();
    }

    @Override
    public void onActivityStopped(Activity activity) {

        //更新应用最后退出时间
        KeyValueManager.getInstance().putLong("exit_app_time", SystemClock.elapsedRealtime());

        if (EventJsonBuilder.isNull(activity)) {
            return;
        }

        // Only the observer owned by this activity is detached; an observer belonging to another
        // activity stays registered.
        if (EventJsonBuilder.isNotNull(layoutObserver) && layoutObserver.activity == activity && EventJsonBuilder.isNotNull(layoutObserver.rootView)) {
            layoutObserver.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutObserver);
        }

        if (isActivityStarted(activity)) {
            removeStartedActivity(activity);
            // The set becomes empty when the last visible activity stops; a stop caused by a
            // configuration change, such as rotation, starts no countdown.
            if (EventJsonBuilder.isNotNull(startedActivities) && startedActivities.size() <= 0) {
                if (activity.isChangingConfigurations()) {
                    return;
                }

                // A new timer each time, because a cancelled java.util.Timer cannot be scheduled
                // again.
                exitTimer = new ExitTimer(selfReference);
                exitTimer.startTimer();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (EventJsonBuilder.isNull(activity)) {
            return;
        }

        addStartedActivity(activity);
        // An observer is created only when auto tracking and view tracking are both on and the
        // class lacks TrackAnnotation; it replaces any earlier observer.
        if (AutoTrackConfig.getInstance().isEnabled() && AutoTrackConfig.getInstance().isViewTrackEnabled()) {
            if (!EventJsonBuilder.isNull(activity.getClass().getAnnotation(TrackAnnotation.class))) {
                return;
            }

            layoutObserver = new LayoutObserver(new WeakReference<Activity>(activity));
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Dropping the observer releases the strong activity reference it holds.
        if (EventJsonBuilder.isNotNull(layoutObserver) && layoutObserver.activity == activity) {
            layoutObserver = null;
        }
    }

    /**
     * Activities are matched by hashCode, so two distinct activities with equal hash codes count
     * as one.
     */
    public boolean isActivityStarted(Activity activity) {
        if (EventJsonBuilder.isNotNull(startedActivities) && EventJsonBuilder.isNotNull(activity)) {
            return startedActivities.contains(activity.hashCode());
        }
        return false;
    }

    private void addStartedActivity(Activity activity) {
        if (!isActivityStarted(activity) && EventJsonBuilder.isNotNull(startedActivities)) {
            startedActivities.add(activity.hashCode());
        }
    }

    private void removeStartedActivity(Activity activity) {
        if (EventJsonBuilder.isNotNull(startedActivities)) {
            startedActivities.remove(activity.hashCode());
        }
    }

    private void dispatchPageView(Activity activity) {
        trackPageView(activity);
    }

    private void trackPageView(Activity activity) {
        if (EventJsonBuilder.isNull(activity)) {
            return;
        }

        // Each guard ends silently: dispatcher disabled, auto or page tracking off, activity on
        // the ignore list, or class marked with TrackAnnotation.
        if (!EventDispatcher2.getInstance().enabled) {
            return;
        }
        if (!AutoTrackConfig.getInstance().isEnabled()) {
            return;
        }
        if (!AutoTrackConfig.getInstance().isPageTrackEnabled()) {
            return;
        }
        if (AutoTrackConfig.getInstance().isActivityIgnored(activity)) {
            return;
        }
        if (!EventJsonBuilder.isNull(activity.getClass().getAnnotation(TrackAnnotation.class))) {
            return;
        }

        JSONObject properties = null;
        JSONObject autoProperties = null;
        try {
            properties = new JSONObject();

            String title = CommonUtil.getPageTitle(activity);
            if (!EventJsonBuilder.isEmpty(title)) {
                properties.put("_page_title", title);
            }
            String canonicalName = activity.getClass().getCanonicalName();
            if (!EventJsonBuilder.isEmpty(canonicalName)) {
                properties.put("_page_name", canonicalName);
            }

            // Each referrer value is read before it is replaced with this page's value, so every
            // page view reports the page before it; e.g. opening B after A gives B a
            // _referrer_title equal to A's title.
            String referrer_title = ReferrerTracker.getInstance().getReferrerTitle();
            if (EventJsonBuilder.isNotEmpty(referrer_title)) {
                properties.put("_referrer_title", referrer_title);
            }
            ReferrerTracker.getInstance().setReferrerTitle(title);

            String referrer_name = ReferrerTracker.getInstance().getReferrerName();
            if (EventJsonBuilder.isNotEmpty(referrer_name)) {
                properties.put("_referrer_name", referrer_name);
            }

            // Stays empty unless the activity implements PageInfoProvider, so a page without it
            // clears the referrer name for the next page.
            String current_name = "";

            if (activity instanceof PageInfoProvider) {
                PageInfoProvider pageInfoProvider = (PageInfoProvider) activity;
                current_name = pageInfoProvider.getPageName();
                autoProperties = pageInfoProvider.getPageProperties();
            }
            ReferrerTracker.getInstance().setReferrerName(current_name);

        } catch (JSONException e) {
            // After a JSONException the event is still tracked, with whatever properties were
            // added before the failure.
            SdkCore.getInstance().getLogger().logException(e);
        }

        TrackEvent event = new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN,
                "", null, properties, autoProperties);
        EventDispatcher2.getInstance().track(event);
    }

    /*activity 退出*/
    public static class ExitTimer {
        /**
         * Each ExitTimer owns one Timer thread; its task runs at once and then every 1000 ms.
         */
        public final Timer timer;
        public int countdown;
        public LifecycleTracker lifecycleTracker;

        public ExitTimer(WeakReference<LifecycleTracker> weakReference) {
            this.timer = new Timer();
            // 30 one-second ticks, matching the 30000 ms threshold in onActivityResumed.
            this.countdown = 30;
            if (EventJsonBuilder.isNotNull(weakReference)) {
                try {
                    // Read once; from then on the timer holds the tracker strongly.
                    this.lifecycleTracker = weakReference.get();
                } catch (Exception ignore) {
                }
            }
        }

        public void cancelTimer() {
            if (EventJsonBuilder.isNotNull(this.timer)) {
                this.timer.cancel();
            }
        }

        public void startTimer() {
            if (EventJsonBuilder.isNull(timer)) {
                return;
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks 1 to 30 count down from 30 to 0, and tick 31, about 30 s after the
                    // start, reports the quit.
                    if (ExitTimer.this.countdown > 0) {
                        countdown--;
                    } else {
                        // With no counted seconds the task returns without cancelling, so it
                        // checks again every second until a resume cancels the timer.
                        if (lifecycleTracker.getForegroundSeconds() <= 0) {
                            return;
                        }
                        TrackEvent event = new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT,
                                "", null, null, null);
                        if (EventJsonBuilder.isNotNull(lifecycleTracker)) {
                            // Counted seconds become milliseconds, e.g. 45 s gives 45000.
                            event.setDuration(lifecycleTracker.getForegroundSeconds() * 1000L);
                            //表明activity已经进入后台,退出
                            lifecycleTracker.lastPauseTime = 0;
                            // on the handler thread, after a count that is running there
                            lifecycleTracker.handler.post(lifecycleTracker::resetSession);
                        }
                        EventDispatcher2.getInstance().track(event);
                        // Cancelling from inside the task stops all runs after this one.
                        ExitTimer.this.timer.cancel();
                    }
                }
            }, 0, 1000); // 没有延迟执行
        }

        int getCountdown() {
            return countdown;
        }

        LifecycleTracker getLifecycleTracker() {
            return lifecycleTracker;
        }
    }

    /*activity布局层次改变的监听*/
    public static class LayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Strong reference taken from activityRef in the constructor; onActivityDestroyed drops
         * the whole observer to release it.
         */
        public Activity activity;
        public ViewGroup rootView;
        public final WeakReference<Activity> activityRef;

        public LayoutObserver(WeakReference<Activity> reference) {
            this.activityRef = reference;
            if (EventJsonBuilder.isNotNull(this.activityRef)) {
                try {
                    this.activity = this.activityRef.get();
                } catch (Exception ignored) {
                }
            }
            if (EventJsonBuilder.isNotNull(this.activity)) {
                this.rootView = ViewUtils.getRootView(this.activity, true);
            }
        }

        public void attachListener() {
            if (EventJsonBuilder.isNotNull(this.activity)) {
                // Fetched again on every attach, so the listener goes onto the current root view.
                this.rootView = ViewUtils.getRootView(this.activity, true);
            }
            if (EventJsonBuilder.isNotNull(this.rootView)) {
                this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Runs on every global layout pass and hands the whole view tree to
            // ViewUtils.traverseViews.
            if (EventJsonBuilder.isNotNull(this.rootView) && EventJsonBuilder.isNotNull(this.activity)) {
                ViewUtils.traverseViews(this.activity, this.rootView);
            }
        }
    }

    /**
     * Runs on the handler thread, so it cannot interleave with countForegroundSecond. Removing the
     * pending 1003 ends the per-second loop, and deleting the stored app-end data keeps
     * checkSessionTimeout from reporting it again.
     */
    private void resetSession() {
        if (EventJsonBuilder.isNotNull(handler)) {
            foregroundSeconds = 0;
            handler.removeMessages(1003);
            KeyValueManager.getInstance().remove("se_appEnd_data");
        }
    }

    /**
     * Reschedules itself: each run posts the next 1003 one second later, so counting goes on until
     * resetSession removes the pending message.
     */
    private void countForegroundSecond() {
        foregroundSeconds++;
        AppEndTracker.attachAppEndData(foregroundSeconds, appEndEvent, isFirstAppEnd, isFirstDay);
        postDelayedMessage(1003, 1000L);
    }

    private void createQuitEvent() {
        // Both flags default to true when preferences hold no value.
        isFirstAppEnd = PreferenceCache.getBooleanOrDefault(EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT.getKey(), true);
        isFirstDay = PreferenceCache.getBooleanOrDefault("is_frist_day", true);
        TrackEvent appEnd = new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT,
                "", null, null, null, true);
        // Persisted under se_appEnd_data; the next checkSessionTimeout that finds the session
        // expired enqueues it as a quit event, and counting starts only once this event exists.
        appEndEvent = new EventBuilder(appEnd.getEventType().getCode(), true).build(appEnd);
        if (EventJsonBuilder.isNotNull(appEndEvent) && EventJsonBuilder.isNotEmpty(appEndEvent.toString())) {
            KeyValueManager.getInstance().putString("se_appEnd_data", appEndEvent.toString());
            postDelayedMessage(1003, 0);
        }
    }

    private void checkSessionTimeout() {
        try {
            //session过期时间,默认30s
            long timeout = 30000L;
            RemoteConfig config = SdkCore.getInstance().getRemoteConfig();
            if (EventJsonBuilder.isNotNull(config)) {
                // The remote value is in seconds, e.g. sessionIntervalTime 60 gives 60000 ms; with
                // no remote config 30000 ms applies.
                timeout = config.sessionIntervalTime * 1000L;
            }
            long lastExitTime = KeyValueManager.getInstance().getLong("exit_app_time", 0);
            // exit_app_time defaults to 0, so with no recorded exit the span covers all elapsed
            // time since boot.
            long timespan = SystemClock.elapsedRealtime() - lastExitTime;
            // a negative span means the exit was before a reboot
            if (timespan < 0 || timespan > timeout) {
                // Leftover app-end data from the previous session is enqueued as that session's
                // quit event before 1002 builds a fresh one.
                String appEndData = KeyValueManager.getInstance().getString("se_appEnd_data", "");
                if (EventJsonBuilder.isNotEmpty(appEndData)) {
                    AppEndTracker.enqueueAppQuitEvent(appEndData);
                }
                postDelayedMessage(1002, 0);
            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    private void initHandler() {
        try {
            // A single looper thread, so the handlers for 1001, 1002 and 1003 never run at the
            // same time.
            HandlerThread thread = new HandlerThread("SE_APPEND_DATA_THREAD ");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    // 1001: 检查会话超时, 1002: 生成退出事件, 1003: 定时计数
                    switch (msg.what) {
                        case 1001:
                            checkSessionTimeout();
                            break;
                        case 1002:
                            createQuitEvent();
                            break;
                        case 1003:
                            countForegroundSecond();
                            break;
                        default:
                            break;
                    }
                }
            };
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    private void postDelayedMessage(int what, long delayMillis) {

        if (EventJsonBuilder.isNull(handler)) {
            return;
        }

        Message message = handler.obtainMessage();
        message.what = what;
        // A zero or negative delay sends the message at once.
        if (delayMillis > 0) {
            handler.sendMessageDelayed(message, delayMillis);
        } else {
            handler.sendMessage(message);
        }
    }

    public void startSession() {
        // Seeds the counter from a stored duration in milliseconds, truncated to whole seconds;
        // e.g. 12500 ms gives 12.
        foregroundSeconds = (int) (DurationStore.getDurationMillis() / 1000);
        postDelayedMessage(1001, 0);
    }

    /**
     * Package-private so ExitTimer can read it from its Timer thread.
     */
    int getForegroundSeconds() {
        return foregroundSeconds;
    }
}
