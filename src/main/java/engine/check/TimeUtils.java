package engine.check;

import android.os.SystemClock;

/**
 * The SDK's session clock: time since boot, the clock the stored exit time uses.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Time since boot in milliseconds, including deep sleep; not wall-clock time.
     */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }
}
