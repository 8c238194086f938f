package engine.report;

/**
 * How events are reported; the SDK has one way.
 */
public enum ReporterType {
    /**
     * The only constant, so a switch over this enum has one case.
     */
    REPORTER_TYPE_DEFAULT
}
