package engine.core;

import app.util.RecordLogHelper;

/**
 * Logs an SDK error and records it as an SDK record log.
 */
public final class ErrorReporter {

    public void report(Throwable throwable) {
        // String.valueOf keeps a null throwable from throwing; it is logged as "null".
        report("ErrorReporter", String.valueOf(throwable));
    }

    public void report(String tag, String message) {
        SdkCore.getInstance().getLogger().error(tag, message);
        RecordLogHelper.recordEvent(20005, message, null, tag, "report()", 0);
    }
}
