/*
 * Builds endpoint URLs by appending fixed paths to hosts taken from the SdkCore singleton.
 * reportUrl uses the primary host and switches to the debug report path when debug mode is on.
 * receiveUrl uses the secondary host, and settingUrl delegates to DefaultUrls.
 */
package app.settings.report;

import engine.check.Constants;

import engine.core.SdkCore;

public final class ApiUrls {

    public static String attributionUrl() {
        return SdkCore.getInstance().getHosts().getPrimaryHost() + "receiver/api/sdk/attr/v2";
    }

    public static String deeplinkUrl() {
        return SdkCore.getInstance().getHosts().getPrimaryHost() + "receiver/api/sdk/deeplink";
    }

    public static String receiveUrl() {
        return SdkCore.getInstance().getHosts().getSecondaryHost() + "datareceiver/receive/v1/api";
    }

    public static String reportUrl() {
        String base = SdkCore.getInstance().getHosts().getPrimaryHost();
        String path = SdkCore.getInstance().getSdkConfig().isDebugModel() ? Constants.DEBUG_REPORT_PATH :
                "datareceiver/receive/v1/api";
        return base + path;
    }

    public static String settingUrl() {
        return DefaultUrls.getUrl();
    }
}
