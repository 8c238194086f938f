package engine.core;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.util.MethodInvoker;

/**
 * Reads the advertising id and the limit-ad-tracking flag from the device's advertising-id
 * service, through the same reflective route as MethodInvoker, bounded by a timeout.
 */
public final class AdIdProvider {

    /**
     * Used when the caller passes zero or a negative timeout; matches the AdIdManager default.
     */
    public static final long DEFAULT_TIMEOUT_MILLIS = 3000L;

    private AdIdProvider() {
    }

    /**
     * The id and limit flag read from the service; the id may be null or empty if the service
     * gave none.
     */
    public static final class AdIdResult {
        public final String adId;
        public final boolean limited;

        public AdIdResult(String adId, boolean limited) {
            this.adId = adId;
            this.limited = limited;
        }

        public String getAdId() {
            return adId;
        }

        /**
         * True when the user limited ad tracking.
         */
        public boolean isLimited() {
            return limited;
        }
    }

    /**
     * Blocks for at most timeoutMillis. Returns null when there is no context, the service is
     * missing or throws, the call is interrupted, or the timeout passes. Each call uses its own
     * daemon thread, so a lookup that hangs past its timeout does not hold up later calls.
     */
    public static AdIdResult fetch(final Context context, long timeoutMillis) {
        if (context == null) {
            return null;
        }
        // Zero or a negative value picks the default: fetch(ctx, 0) waits up to 3000 ms.
        long timeout = timeoutMillis > 0 ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
        // Daemon, so a thread stuck in the lookup cannot keep the process alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "SE_ADID_FETCH");
                thread.setDaemon(true);
                return thread;
            }
        });
        try {
            // submit wraps any exception from readAdId, so fetch throws nothing from the lookup
            // itself.
            Future<AdIdResult> future = executor.submit(new Callable<AdIdResult>() {
                @Override
                public AdIdResult call() throws Exception {
                    return readAdId(context);
                }
            });
            try {
                return future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Interrupts the worker; the reflective call may not respond to it, which is why
                // the thread is a daemon.
                future.cancel(true);
                return null;
            } catch (ExecutionException e) {
                // The service threw; the cause is dropped and the caller sees only null.
                return null;
            } catch (InterruptedException e) {
                future.cancel(true);
                // Keeps the caller's interrupt visible to its own code.
                Thread.currentThread().interrupt();
                return null;
            }
        } finally {
            // Runs on every path, a successful get included, so no executor outlives the call.
            executor.shutdownNow();
        }
    }

    /**
     * A null info object gives null; a missing or null limit flag counts as not limited.
     */
    private static AdIdResult readAdId(Context context) throws Exception {
        Object info = MethodInvoker.getAdvertisingIdInfo(context);
        if (info == null) {
            return null;
        }
        // A failing cast throws ClassCastException, which reaches fetch as ExecutionException and
        // becomes null.
        String adId = (String) MethodInvoker.invokeMethod(info, "getId", null);
        Object limitFlag = MethodInvoker.invokeMethod(info, "isLimitAdTrackingEnabled", null);
        boolean limited = limitFlag instanceof Boolean && (Boolean) limitFlag;
        return new AdIdResult(adId, limited);
    }
}
