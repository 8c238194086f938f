/*
 * Decides whether to treat the app as a refresh install. It needs reporting to be allowed when a
 * context exists, the stored "is_refresh_install" flag to be set, and both data collection and
 * debug to be enabled.
 */
package app.util;

import android.content.Context;

import engine.check.EventJsonBuilder;
import engine.check.KeyValueManager;
import engine.core.SdkCore;
import engine.model.ExtendedProperties;

public class RefreshInstallChecker {
    public static boolean isRefreshInstall() {
        Context context = SdkCore.getInstance().getContext();
        // When a context exists and reporting is not allowed, the result is false without
        // reading the flag.
        if (EventJsonBuilder.isNotNull(context)
                && !NetworkUtils.isReportingAllowed(context)) {
            return false;
        }

        // A missing flag reads as false, which ends the check.
        boolean refreshInstall =
                KeyValueManager.getInstance().getBoolean("is_refresh_install", false);
        if (!refreshInstall) {
            return false;
        }

        ExtendedProperties extendedProperties = SdkCore.getInstance().getExtendedProperties();
        boolean isDataCollectionEnabled = extendedProperties.isDataCollectionEnabled();
        boolean isDebugEnabled = extendedProperties.isDebugEnabled();

        // Both switches must be on; either one alone gives false.
        return isDataCollectionEnabled && isDebugEnabled;
    }
}
