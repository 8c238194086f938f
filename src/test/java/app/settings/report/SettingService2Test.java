/*
 * Serves a settings answer and checks three things: its values reach the remote config and the SDK
 * config, settings polling goes on after a failure status, and eventPollingInterval sets the
 * report timer after the next start.
 */
package app.settings.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimerTask;

import backend.StubBackend;
import engine.config.SdkConfig;
import engine.core.ReportTimerTask;
import engine.core.SdkCore;
import engine.model.RemoteConfig;
import testsupport.SdkTestBase;

public class SettingService2Test extends SdkTestBase {

    @Override
    protected String backendConfig() {
        return "{\"settings\":{\"settingInterval\":0,\"settingPolingMinRange\":1,\"eventPollingInterval\":7,"
                + "\"sessionIntervalTime\":99,\"receivertRetryTimes\":4,\"isEnable2GReporting\":1,\"isGDPR\":1}}";
    }

    @Test
    public void settingsApplyAndPollingGoesOn() throws Exception {
        startSdk(new SdkConfig());
        RemoteConfig config = SdkCore.getInstance().getRemoteConfig();
        long end = System.currentTimeMillis() + 20000;
        // enable2GReporting is used as the sign that the settings were applied; the other fields
        // are asserted after it.
        while (config.enable2GReporting != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(99, config.sessionIntervalTime);
        assertEquals(4, config.receiverRetryTimes);
        assertEquals(1, config.enable2GReporting);
        assertTrue(SdkCore.getInstance().getSdkConfig().isGdprArea());
        backend.setStatus(StubBackend.SETTINGS, 100);
        // Two more settings requests after status 100 show that polling goes on after a failed
        // answer.
        await(StubBackend.SETTINGS, backend.received(StubBackend.SETTINGS).size() + 2);

        TimerTask before = SdkCore.getInstance().getReportTimerTask();
        startSdk(new SdkConfig());
        end = System.currentTimeMillis() + 20000;
        // A restart replaces the report timer task, and the loop waits for the new instance.
        while (SdkCore.getInstance().getReportTimerTask() == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // eventPollingInterval 7 becomes 7 × 1000 = 7000 in the task's time.
        assertEquals(7000, ((ReportTimerTask) SdkCore.getInstance().getReportTimerTask()).time);
    }
}
