/*
 * Saves SystemClock.elapsedRealtime under a non-empty key, so stored values compare only within
 * one boot.
 */
package engine.check;

import android.os.SystemClock;

/**
 * 以当前开机时长记录时间戳
 */
public class TimestampRecorder {

    public static void recordTimestamp(String key) {
        if (EventJsonBuilder.isNotEmpty(key)) {
            KeyValueManager.getInstance().putLong(key, SystemClock.elapsedRealtime());
        }
    }
}
