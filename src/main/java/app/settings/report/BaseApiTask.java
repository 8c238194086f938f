package app.settings.report;

/**
 * The common parent of the SDK's request services.
 */
public abstract class BaseApiTask {
}
