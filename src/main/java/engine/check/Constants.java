package engine.check;

/**
 * Fixed paths of the SDK's requests.
 */
public final class Constants {
    /**
     * The report path used instead of the receive path while debug mode is on.
     */
    public static final String DEBUG_REPORT_PATH = "datareceiver/receive/v1/debug";

    /**
     * Holds only constants and is never instantiated.
     */
    private Constants() {
    }
}
