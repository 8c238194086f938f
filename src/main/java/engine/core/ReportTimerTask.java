/*
 * Periodically asks EventReporter for an asynchronous flush, with a period taken from RemoteConfig
 * in seconds or 30 seconds by default. A run does nothing while the SDK config is paused, or when
 * a context exists and reporting is not allowed.
 */
package engine.core;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import app.settings.report.EventReporter;
import app.util.NetworkUtils;

import engine.check.EventJsonBuilder;
import engine.model.RemoteConfig;

public class ReportTimerTask extends TimerTask {
    public int time = 0;//定时任务的间隔时间

    //定时上报事件
    public ReportTimerTask(Timer timer) {
        RemoteConfig remoteConfig = SdkCore.getInstance().getRemoteConfig();//远程配置
        if (EventJsonBuilder.isNotNull(remoteConfig)){
            // Example: eventPollingInterval 10 gives a 10000 ms first delay and period; 0 or a
            // negative value falls back to 30000.
            time = remoteConfig.eventPollingInterval<=0? 30000 :remoteConfig.eventPollingInterval*1000 ;//如果服务直接配置了，那么就用配置时间，无配置30000毫秒（30秒）
        } else {
            time = 30000;//无远程配置时使用默认30秒，避免以0为周期调度
        }
        if (EventJsonBuilder.isNotNull(timer)){
            // Scheduling in the constructor means creating the task starts it; a TimerTask can be
            // scheduled only once, so each Timer needs a new instance.
            timer.schedule(this,time,time);//触发定时上报
        }
    }

    @Override
    public void run() {
        // A paused config skips only this tick; the timer keeps firing.
        if (SdkCore.getInstance().getSdkConfig().isPaused()){
            return;
        }
        Context context = SdkCore.getInstance().getContext();//获取上下文
        boolean shouldReport = true;
        if (EventJsonBuilder.isNotNull(context)){
            // Without a context it still reports; with one it reports only when
            // isReportingAllowed returns true.
            shouldReport = NetworkUtils.isReportingAllowed(context);
        }
        if (shouldReport) {
            EventReporter.getInstance().flushAsync(false);//异步触发上报
        }
    }

}
