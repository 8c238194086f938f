package engine.core;

import java.util.Timer;
import java.util.TimerTask;

import app.settings.report.EventReporter;
import app.util.PreferenceCache;
import engine.model.RemoteConfig;

/**
 * Flushes the stored install events on the report period until the install is sent, then stops
 * its timer.
 */
public class InstallReportTask extends TimerTask {
    private final Timer timer;

    public InstallReportTask(Timer timer) {
        this.timer = timer;
        RemoteConfig remoteConfig = SdkCore.getInstance().getRemoteConfig();
        // The interval is in seconds: 60 gives 60000 ms; zero or less falls back to 30000 ms.
        int time = remoteConfig.eventPollingInterval <= 0 ? 30000 : remoteConfig.eventPollingInterval * 1000;
        // Scheduling in the constructor starts the task; the first run comes after one full
        // period.
        timer.schedule(this, time, time);
    }

    @Override
    public void run() {
        if (PreferenceCache.getBooleanOrDefault("install_send", false)) {
            cancel();
            timer.cancel();
            return;
        }
        EventReporter.getInstance().flushAsync(true);
    }
}
