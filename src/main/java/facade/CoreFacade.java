package facade;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.PreferenceCache;
import app.util.SystemInfoUtils;
import context.ContextProvider;
import engine.check.KeyValueManager;
import engine.config.SdkConfig;
import engine.core.DataCollectionManager;
import engine.core.JsAppInterface;
import engine.core.LifecycleTracker;
import engine.core.NetworkConfig;
import engine.core.SdkCore;
import event.store.EventDbManager;

/**
 * The start the host app calls once, from its Application: it hands the context, the app key and
 * the configs to SdkCore, opens the stores, joins the lifecycle tracker and runs the start steps
 * of DataCollectionManager off the main thread.
 */
public final class CoreFacade implements ContextProvider {

    private static final CoreFacade INSTANCE = new CoreFacade();
    /**
     * One thread, so start work queued by init runs in submit order and off the caller's thread.
     */
    private final ExecutorService startExecutor = Executors.newSingleThreadExecutor();

    private CoreFacade() {
    }

    public static CoreFacade getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appKey, SdkConfig sdkConfig, NetworkConfig networkConfig) {
        SdkCore core = SdkCore.getInstance();
        // Runs first because every later step reads the context and settings from SdkCore.
        core.init(context, appKey, sdkConfig, networkConfig);
        // Each init starts a new session id.
        core.setSessionId(SystemInfoUtils.generateUuid());
        PreferenceCache.getInstance(core.getContext());
        // The store is opened before the usability check below counts its rows.
        EventDbManager.getInstance().init(core.getContext());
        // a store whose count query throws (-1) is unusable: events are then reported one by one
        core.setDatabaseUsable(EventDbManager.getInstance().countTrackEvents() >= 0);
        KeyValueManager.getInstance();
        core.setJsAppInterface(new JsAppInterface());
        LifecycleTracker lifecycleTracker = new LifecycleTracker();
        // Lifecycle callbacks register only when the context is the Application. With any other
        // context no activity changes are seen.
        if (core.getContext() instanceof Application) {
            ((Application) core.getContext()).registerActivityLifecycleCallbacks(lifecycleTracker);
        }
        // The session starts now rather than on the first activity.
        lifecycleTracker.startSession();
        // Runs after everything above is set up. The returned Future is dropped, so an exception
        // thrown there is held in it and never reported.
        startExecutor.submit(() -> DataCollectionManager.getInstance().init());
    }

    @Override
    public Context getContext() {
        return SdkCore.getInstance().getContext();
    }

    @Override
    public CoreFacade getCore() {
        return this;
    }
}
