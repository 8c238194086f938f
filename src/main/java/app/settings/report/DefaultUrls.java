package app.settings.report;

import engine.core.SdkCore;

/**
 * The settings URL, on the host's server.
 */
public final class DefaultUrls {
    private DefaultUrls() {
    }

    public static String getUrl() {
        // No slash is inserted, so the primary host must end with one.
        return SdkCore.getInstance().getHosts().getPrimaryHost() + "receiver/api/sdk/setting";
    }
}
