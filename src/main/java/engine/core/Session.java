package engine.core;

import android.os.SystemClock;

/**
 * The start-up session: from SdkCore.init to the start event, which gives the set-up time the
 * install event reports.
 */
public final class Session {
    private long startMillis;

    void start() {
        startMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        // Without a prior start, startMillis is 0 and the result is the whole time since boot.
        SdkCore.getInstance().setSetUpTime(SystemClock.elapsedRealtime() - startMillis);
    }
}
