package engine.core;

/**
 * Told the outcome of the distinct id setup; 0 is success.
 */
public interface ReportCallback {
    /**
     * Any non-zero code means the setup did not succeed.
     */
    void onResult(int code);
}
