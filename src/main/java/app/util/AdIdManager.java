package app.util;

import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.concurrent.TimedExecutor;
import device.oaid.OaidManager;
import device.oaid.OaidObserver;
import engine.check.EventJsonBuilder;
import engine.check.KeyValueManager;
import engine.check.OaidLoader;
import engine.core.AdIdProvider;
import engine.core.SdkCore;
import engine.model.ExtendedProperties;
import engine.model.RemoteConfig;

/**
 * Keeps the OAID observer, the advertising id lookup and the timed reflective calls that fill the
 * shared extended properties.
 */
public final class AdIdManager {
    public static volatile TimedExecutor executor;

    public static void registerOaidListener() {
        try {
            // Both the singleton and the observer registration are reached through reflection, so
            // an API mismatch ends in the catch below instead of failing at class load.
            Object oaidManager = OaidManager.class.getMethod("getInstance").invoke(null);
            Method registerObserver = OaidManager.class.getMethod("registerObserver", OaidObserver.class);

            // Observer proxy that stores the OAID whenever it changes
            registerObserver.invoke(oaidManager, Proxy.newProxyInstance(OaidObserver.class.getClassLoader(), new Class[]{OaidObserver.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("onOaidChanged")) {
                        String oaid = (String) args[0];
                        if (!EventJsonBuilder.isEmpty(oaid)) {
                            JsBridgeUtils.pushKeyValueToJs("_oaid", oaid);
                            ExtendedProperties extendedProperties = SdkCore.getInstance().getExtendedProperties();
                            // Storing the OAID lets the next initAdIds skip loading it and reuse
                            // the stored value.
                            KeyValueManager.getInstance().putString("oaid", oaid);
                            KeyValueManager.getInstance().putString("oaid_limit_solarengine_state", "close");
                            if (EventJsonBuilder.isNotNull(extendedProperties)) {
                                extendedProperties.setOaidLimitState("close");
                                extendedProperties.setOaid(oaid);
                            }
                            return null;
                        }
                    }
                    return null;
                }
            }));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void initAdIds(final Context context) {
        // No identifiers are collected in the GDPR area, with COPPA or for a kids app, or
        // when there is no context.
        if (EventJsonBuilder.isNull(context) || SdkCore.getInstance().getSdkConfig().isGdprArea() || SdkCore.getInstance().getSdkConfig().isCoppaEnabled() || SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
            return;
        }
        if (OaidLoader.isOaidPluginPresent()) {
            registerOaidListener();
            // The ad id fetch blocks on timeouts and retries, so it runs on its own thread while
            // the OAID is loaded or restored here.
            Thread adidFetchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    refreshAdid(context);
                }
            });
            adidFetchThread.start();
            String storeOaid = KeyValueManager.getInstance().getString("oaid", "");
            if (EventJsonBuilder.isEmpty(storeOaid)) {
                OaidLoader.loadOaid(context);
            } else {
                ExtendedProperties extendedProperties = SdkCore.getInstance().getExtendedProperties();
                if (EventJsonBuilder.isNotNull(extendedProperties)) {
                    extendedProperties.setOaidLimitState("close");
                    extendedProperties.setOaid(storeOaid);
                }
            }
        } else {
            fetchAdid(context);
        }
    }


    public static void refreshAdid(Context context) {
        fetchAdid(context);
    }

    /**
     * Blocking; can take several timeouts. A cached id together with non-null extended properties
     * skips the lookup entirely.
     */
    public static void fetchAdid(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return;
        }
        ExtendedProperties extendedProperties = SdkCore.getInstance().getExtendedProperties();
        String sharedId = PreferenceCache.getCachedString("adid", "");
        // If the extended properties are null, this branch is taken and their first use below
        // throws a NullPointerException.
        if (!EventJsonBuilder.isNotEmpty(sharedId) || !EventJsonBuilder.isNotNull(extendedProperties)) {
            String id = sharedId;
            long start = SystemClock.elapsedRealtime();
            RemoteConfig config = SdkCore.getInstance().getRemoteConfig();
            // Config values of zero or less fall back to defaults: a 3000 ms timeout and 3
            // attempts.
            long timeoutMillis = config.gaidTimeout <= 0 ? AdIdProvider.DEFAULT_TIMEOUT_MILLIS : config.gaidTimeout * 1000L;
            int maxAttempts = config.gaidRetryTimes <= 0 ? 3 : config.gaidRetryTimes;
            // First attempt: provider lookup with a timeout growing per attempt
            int attempt = 1;
            while (attempt <= maxAttempts) {
                try {
                    long begin = SystemClock.elapsedRealtime();
                    // The timeout grows with each try: with 3000 ms and 3 attempts the waits are
                    // 3000, 6000 and 9000 ms.
                    AdIdProvider.AdIdResult result = AdIdProvider.fetch(context, attempt * timeoutMillis);
                    // A result that is not limited is stored as "open" and a limited one as
                    // "close".
                    boolean trackingEnabled = !result.isLimited();
                    extendedProperties.setGaidLimitState(trackingEnabled ? "open" : "close");
                    PreferenceCache.putString("gaid_limit_solarengine_state", trackingEnabled ? "open" : "close");
                    String nextId = result.getAdId();
                    if (!EventJsonBuilder.isNotEmpty(nextId)) {
                        attempt++;
                    } else {
                        int duration = (int) (SystemClock.elapsedRealtime() - begin);
                        extendedProperties.setGaidDuration(duration);
                        extendedProperties.setGaidRetryTimes(attempt);
                        id = nextId;
                        extendedProperties.setGaid(id);
                        extendedProperties.setDebugEnabled(true);
                        PreferenceCache.putString("adid", id);
                        PreferenceCache.putBoolean("is_save_adid", true);
                        if (EventJsonBuilder.isNotEmpty(id)) {
                            JsBridgeUtils.pushKeyValueToJs("_gaid", id);
                        }
                        break;
                    }
                } catch (Exception e) {
                    RecordLogHelper.recordEvent(20020, e.toString(), null, "SolarEngineSDK.DataCollationManager", "getAdid()", attempt);
                    attempt++;
                }
            }
            // Second attempt, only when the first found no id: advertising id info via reflection
            for (int attempt2 = 1; attempt2 <= maxAttempts && EventJsonBuilder.isEmpty(id); attempt2++) {
                long begin = SystemClock.elapsedRealtime();
                // Each try waits up to 11 s for the info object and 1 s for each field read from
                // it.
                Object adInfo = getAdInfoWithTimeout(context, 11000L);
                if (!EventJsonBuilder.isNull(adInfo)) {
                    // Unboxing throws NullPointerException if the limit check timed out and
                    // returned null.
                    boolean trackingEnabled2 = isAdTrackingEnabledWithTimeout(context, adInfo, 1000L).booleanValue();
                    extendedProperties.setGaidLimitState(trackingEnabled2 ? "open" : "close");
                    PreferenceCache.putString("gaid_limit_solarengine_state", trackingEnabled2 ? "open" : "close");
                    String nextId2 = getIdWithTimeout(context, adInfo, 1000L);
                    if (EventJsonBuilder.isNotEmpty(nextId2)) {
                        int duration2 = (int) (SystemClock.elapsedRealtime() - begin);
                        extendedProperties.setGaidDuration(duration2);
                        extendedProperties.setGaidRetryTimes(attempt2);
                        id = nextId2;
                        extendedProperties.setGaid(id);
                        extendedProperties.setDebugEnabled(true);
                        PreferenceCache.putString("adid", id);
                        PreferenceCache.putBoolean("is_save_adid", true);
                        if (EventJsonBuilder.isNotEmpty(id)) {
                            JsBridgeUtils.pushKeyValueToJs("_gaid", id);
                        }
                        break;
                    }
                }
            }
            // Marks the id as handled even when no id was found, and records the failure along
            // with the total elapsed time.
            if (EventJsonBuilder.isEmpty(id)) {
                markAdidSaved(extendedProperties, start);
            }
        } else {
            extendedProperties.setGaid(sharedId);
            extendedProperties.setDebugEnabled(true);
            extendedProperties.setGaidLimitState("close");
        }
    }

    public static void markAdidSaved(ExtendedProperties extendedProperties, long startTime) {
        extendedProperties.setDebugEnabled(true);
        PreferenceCache.putBoolean("is_save_adid", true);
        sendAdidFailedRecord(startTime);
    }

    public static Object getAdInfoWithTimeout(final Context context, long timeoutMillis) {
        return runWithTimeout(context, new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    return MethodInvoker.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    return null;
                }
            }
        }, timeoutMillis);
    }

    public static String getIdWithTimeout(Context context, final Object adInfo, long timeoutMillis) {
        return runWithTimeout(context, new Callable<String>() {
            @Override
            public String call() {
                return getAdvertisingId(adInfo);
            }
        }, timeoutMillis);
    }

    public static String getAdvertisingId(Object obj) {
        try {
            return (String) MethodInvoker.invokeMethod(obj, "getId", null);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Boolean isAdTrackingEnabledWithTimeout(Context context, final Object adInfo, long timeoutMillis) {
        return runWithTimeout(context, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isAdTrackingEnabled(adInfo);
            }
        }, timeoutMillis);
    }

    /**
     * Despite the name, this inverts isLimitAdTrackingEnabled, so true means tracking is allowed;
     * null means the value could not be read.
     */
    public static Boolean isAdTrackingEnabled(Object obj) {
        try {
            Boolean bool = (Boolean) MethodInvoker.invokeMethod(obj, "isLimitAdTrackingEnabled", null);
            if (bool != null) {
                return !bool;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns null on timeout, interruption or an exception from the callable, so callers must
     * treat null as "unknown".
     */
    public static <R> R runWithTimeout(Context context, Callable<R> callable, long timeoutMillis) {
        // Double-checked lazy creation; the volatile field makes the executor visible to every
        // thread once built.
        if (executor == null) {
            synchronized (CommonUtil.class) {
                if (executor == null) {
                    executor = new TimedExecutor("PlayAdIdLibrary", true);
                }
            }
        }
        Future<R> futureSubmit = executor.submit(callable, 0L);
        try {
            return futureSubmit.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            return null;
        }
    }

    public static void sendAdidFailedRecord(long startTime) {
        RecordLogHelper.recordEvent(20019, "duration:" + (SystemClock.elapsedRealtime() - startTime), null, "SolarEngineSDK.DataCollationManager", "sendAdidFailedRecord()", 0);
    }
}
