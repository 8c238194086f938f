package engine.config;

import engine.core.AttributionListener;
import engine.core.NetworkConfig;
import engine.core.SdkCore;

/**
 * The host's SDK settings, handed to the start with the app key.
 */
public class SdkConfig {

    /**
     * Privacy switches; each one keeps the device and ad ids out of events and requests.
     */
    public volatile boolean gdprArea = false;
    public volatile boolean coppaEnabled = false;
    public volatile boolean kidsAppEnabled = false;
    /**
     * Debug mode: events go to the debug report at once instead of the store.
     */
    public volatile boolean debugModel = false;
    /**
     * Nullable, so an unset value stays apart from an explicit false; callers must check for null
     * before unboxing.
     */
    public Boolean adPersonalizationEnabled;
    public Boolean adUserDataEnabled;
    /**
     * Pauses the report timer's flushes while true.
     */
    public volatile boolean paused = false;
    public volatile boolean installReportEnabled = true;
    /**
     * Non-zero turns SDK record logs on.
     */
    public volatile int recordSwitch = 0;
    /**
     * Stored events that trigger a flush; zero or less means 30.
     */
    public volatile int autoPostEventsSize = 30;

    public boolean isGdprArea() {
        return gdprArea;
    }

    public void setGdprArea(boolean gdprArea) {
        this.gdprArea = gdprArea;
    }

    public boolean isCoppaEnabled() {
        return coppaEnabled;
    }

    public boolean isKidsAppEnabled() {
        return kidsAppEnabled;
    }

    public boolean isDebugModel() {
        return debugModel;
    }

    public void setDebugModel(boolean debugModel) {
        this.debugModel = debugModel;
    }

    public Boolean getAdPersonalizationEnabled() {
        return adPersonalizationEnabled;
    }

    public Boolean getAdUserDataEnabled() {
        return adUserDataEnabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isInstallReportEnabled() {
        return installReportEnabled;
    }

    /**
     * The attribution callback of the host's NetworkConfig.
     */
    public AttributionListener getAttributionCallback() {
        // Looked up on each call rather than stored here, so it follows the NetworkConfig of the
        // latest SdkCore.init; null before init or when init got none.
        NetworkConfig networkConfig = SdkCore.getInstance().getNetworkConfig();
        return networkConfig == null ? null : networkConfig.getCallback();
    }
}
