/*
 * Holds the process-wide SDK state in one instance that is built when the class loads. init stores
 * the host's context, app key and configs, replaces the server-given settings, extended properties
 * and account with fresh objects, derives the storage key, and starts the start-up session clock.
 * Other code reads and writes this state through the getters and setters, and the flags read
 * across threads are volatile. The inner Hosts and TrackState classes read the outer fields on
 * each call, and Session reports its set-up time back through the package-private setSetUpTime.
 */
package engine.core;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import engine.cache.CacheStrategy;
import engine.config.SdkConfig;
import engine.model.AccountInfo;
import engine.model.ExtendedProperties;
import engine.model.RemoteConfig;

import event.store.EventDbManager;

import task.PeriodicTask;

/**
 * Process-wide SDK state: the host's context, app key and configs, the server-given settings, the
 * ids and the session. One instance, reached as getInstance().
 */
public final class SdkCore {

    /**
     * Built when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final SdkCore INSTANCE = new SdkCore();

    private Context context;
    private String appKey;
    /**
     * These defaults stay in place unless init is given a non-null SdkConfig.
     */
    private SdkConfig sdkConfig = new SdkConfig();
    private NetworkConfig networkConfig;
    /**
     * init replaces this object and the next two, so a reference obtained earlier keeps pointing
     * at the old object; read them through the getters after init.
     */
    private RemoteConfig remoteConfig = new RemoteConfig();
    private ExtendedProperties extendedProperties = new ExtendedProperties();
    private AccountInfo accountInfo = new AccountInfo();
    /**
     * The logger, error reporter, launch info, hosts, track state and session are final and never
     * replaced, so references taken before init stay current.
     */
    private final Logger logger = new Logger();
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final LaunchInfo launchInfo = new LaunchInfo();
    private final Hosts hosts = new Hosts();
    private final TrackState trackState = new TrackState();
    private final Session session = new Session();
    private TimerTask reportTask;
    private Timer reportTimer;
    private AttributionListener attributionListener;
    private DeepLinkListener deepLinkListener;
    private ReportCallback reportCallback;
    private JsAppInterface jsAppInterface;
    private PeriodicTask periodicTask;
    private KeyValue sdkTypeInfo;
    private String storageKey;
    private volatile String sessionId;
    private volatile boolean newSession;
    private volatile long exitTime;
    private volatile int logCount;
    /**
     * Tracking starts allowed, and the database starts usable and not bypassed, until a setter
     * changes them.
     */
    private volatile boolean trackAllowed = true;
    private volatile boolean databaseUsable = true;
    private volatile boolean databaseBypassed;
    private volatile long setUpTime;

    private SdkCore() {
    }

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the host's start arguments; a null SdkConfig keeps the defaults. The server-given
     * settings, ids and account start afresh and are filled from the stores by the start steps.
     */
    public void init(Context context, String appKey, SdkConfig sdkConfig, NetworkConfig networkConfig) {
        // Keeps the application context when there is one, because it lives as long as the
        // process, rather than a possibly shorter-lived context such as an Activity; a null
        // context throws here.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appKey = appKey;
        if (sdkConfig != null) {
            this.sdkConfig = sdkConfig;
        }
        this.networkConfig = networkConfig;
        this.remoteConfig = new RemoteConfig();
        this.extendedProperties = new ExtendedProperties();
        this.accountInfo = new AccountInfo();
        // The storage key is per app: appKey "abc" gives "se_kv_abc", and a null appKey gives
        // "se_kv_null" through string concatenation.
        this.storageKey = "se_kv_" + appKey;
        // This is the last step of init, so the set-up time later computed by Session.stop counts
        // from the end of init.
        session.start();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Returns null when no NetworkConfig has been stored, or when init was given a null one.
     */
    public CacheStrategy getCacheStrategy() {
        return networkConfig == null ? null : networkConfig.getCacheStrategy();
    }

    public Hosts getHosts() {
        return hosts;
    }

    public ExtendedProperties getExtendedProperties() {
        return extendedProperties;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public Logger getLogger() {
        return logger;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public TrackState getTrackState() {
        return trackState;
    }

    public void setReportTimerTask(TimerTask reportTask) {
        this.reportTask = reportTask;
    }

    public TimerTask getReportTimerTask() {
        return reportTask;
    }

    public void setReportTimer(Timer timer) {
        this.reportTimer = timer;
    }

    public Timer getReportTimer() {
        return reportTimer;
    }

    public LaunchInfo getLaunchInfo() {
        return launchInfo;
    }

    public AttributionListener getAttributionListener() {
        return attributionListener;
    }

    /**
     * The listener of the deferred deeplink request (SettingService.fetchDeferredDeeplink).
     */
    public void setAttributionListener(AttributionListener attributionListener) {
        this.attributionListener = attributionListener;
    }

    public DeepLinkListener getDeepLinkListener() {
        return deepLinkListener;
    }

    public void setDeepLinkListener(DeepLinkListener deepLinkListener) {
        this.deepLinkListener = deepLinkListener;
    }

    public ReportCallback getReportCallback() {
        return reportCallback;
    }

    public void setReportCallback(ReportCallback reportCallback) {
        this.reportCallback = reportCallback;
    }

    public JsAppInterface getJsAppInterface() {
        return jsAppInterface;
    }

    public void setJsAppInterface(JsAppInterface jsAppInterface) {
        this.jsAppInterface = jsAppInterface;
    }

    public PeriodicTask getPeriodicTask() {
        return periodicTask;
    }

    public KeyValue getSdkTypeInfo() {
        return sdkTypeInfo;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Not a field: each call returns EventDbManager's own singleton.
     */
    public EventDbManager getSink() {
        return EventDbManager.getInstance();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isNewSession() {
        return newSession;
    }

    public void setNewSession(boolean newSession) {
        this.newSession = newSession;
    }

    public long getExitTime() {
        return exitTime;
    }

    public void setExitTime(long exitTime) {
        this.exitTime = exitTime;
    }

    public int getLogCount() {
        return logCount;
    }

    public void setLogCount(int logCount) {
        this.logCount = logCount;
    }

    public boolean isTrackAllowed() {
        return trackAllowed;
    }

    public void setTrackAllowed(boolean trackAllowed) {
        this.trackAllowed = trackAllowed;
    }

    public boolean isDatabaseUsable() {
        return databaseUsable;
    }

    public void setDatabaseUsable(boolean databaseUsable) {
        this.databaseUsable = databaseUsable;
    }

    public boolean isDatabaseBypassed() {
        return databaseBypassed;
    }

    public void setDatabaseBypassed(boolean databaseBypassed) {
        this.databaseBypassed = databaseBypassed;
    }

    /**
     * Package-private and set from Session.stop in this package; the value is the milliseconds of
     * elapsed realtime between init and that stop.
     */
    void setSetUpTime(long setUpTime) {
        this.setUpTime = setUpTime;
    }

    public long getSetUpTime() {
        return setUpTime;
    }

    /**
     * The server hosts, both taken from the host's NetworkConfig server URL.
     */
    public final class Hosts {
        /**
         * Re-reads the server URL on each call and adds a trailing slash when one is missing, so a
         * value "api" becomes "api/". A missing config or URL gives the empty string.
         */
        public String getPrimaryHost() {
            String url = networkConfig == null ? null : networkConfig.getServerUrl();
            if (url == null) {
                return "";
            }
            return url.endsWith("/") ? url : url + "/";
        }

        public String getSecondaryHost() {
            // Returns exactly the primary host, so both hosts change together when the server URL
            // changes.
            return getPrimaryHost();
        }
    }

    /**
     * The SDK's own track-allowed state, set by DataCollectionManager.initTracking.
     */
    public final class TrackState {
        public boolean isTrackingDisabled() {
            // Inverts the volatile trackAllowed of the outer SdkCore, so it follows
            // setTrackAllowed at once.
            return !trackAllowed;
        }
    }

    /**
     * The first-day window and the deferred deeplink request cost.
     */
    public static final class LaunchInfo {
        /**
         * Volatile so that values set on one thread are seen on others; all three start at 0 until
         * they are set.
         */
        private volatile long firstDayStartTime;
        private volatile long firstDayEndTime;
        private volatile long deferredDeeplinkDuration;

        public void setFirstDayStartTime(long firstDayStartTime) {
            this.firstDayStartTime = firstDayStartTime;
        }

        public void setFirstDayEndTime(long firstDayEndTime) {
            this.firstDayEndTime = firstDayEndTime;
        }

        public long getFirstDayStartTime() {
            return firstDayStartTime;
        }

        public long getFirstDayEndTime() {
            return firstDayEndTime;
        }

        public void setDeferredDeeplinkDuration(long deferredDeeplinkDuration) {
            this.deferredDeeplinkDuration = deferredDeeplinkDuration;
        }

        public long getDeferredDeeplinkDuration() {
            return deferredDeeplinkDuration;
        }
    }
}
