package engine.model;

/**
 * AppLifecycleEvent lists the lifecycle events of the app: <br/>
 * - Installation (app first open) <br/>
 * - Startup (app open) <br/>
 * - Close (app close) <br/>
 * - All of them <br/>
 */
public enum AppLifecycleEvent {
    /**
     * Installation event
     */
    AppInstall,

    /**
     * Startup event
     */
    AppStart,

    /**
     * Closing event
     */

    AppEnd,

    /**
     * All events
     */
    All
}
