/*
 * Wraps android.util.Log for the SDK. Debug and info output depends on a volatile flag that
 * setDebug flips at run time, while warn and error always write. Each log* and printStackTrace
 * method only forwards to one of these base methods, so changing a base method's gate or level
 * changes every alias that calls it.
 */
package engine.core;

import android.util.Log;

/**
 * The SDK's logger over android.util.Log; debug and info lines are written only while debug is on.
 */
public final class Logger {

    private static final String TAG = "AnalyticsSDK";
    /**
     * Volatile so that a setDebug call on one thread is seen by logging on any other thread; it
     * starts false, so debug and info stay silent until it is set.
     */
    private volatile boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public void logMessage(String tag, String msg) {
        info(tag, msg);
    }

    public void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public void logWarning(String tag, String msg) {
        warn(tag, msg);
    }

    public void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public void logError(String tag, String msg) {
        error(tag, msg);
    }

    public void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    /**
     * No caller tag is given, so this uses the SDK's own tag; the message is the throwable's
     * toString, and the stack trace is logged with it.
     */
    public void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public void logError(Throwable throwable) {
        error(throwable);
    }

    public void logException(Throwable throwable) {
        error(throwable);
    }

    public void logThrowable(Throwable throwable) {
        error(throwable);
    }

    public void printStackTrace(Throwable throwable) {
        error(throwable);
    }
}
