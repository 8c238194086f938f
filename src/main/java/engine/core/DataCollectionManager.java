/*
 * Runs the SDK start-up sequence from init(), where earlier steps write shared state in
 * PreferenceCache and on SdkCore that later steps read: identity, the track-allowed flag, the
 * first-day window, the install state and the session flag. Several steps only submit work to
 * throwaway single-thread executors, so their effects land after init() returns, in no fixed
 * order. Attribution reaches the configured AttributionListener either from a cached JSON string
 * or through a delayed AttributionService request, limited by a validity window measured from a
 * stored first request time. getDailyLogIndex keeps a per-day running counter in preferences.
 */
package engine.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.settings.report.AttributionService;
import app.settings.report.EventReporter;
import app.settings.report.SettingService2;

import app.util.AdIdManager;
import app.util.DeviceIdentityUtils;
import app.util.PreferenceCache;
import app.util.RecordLogHelper;
import app.util.SettingLoader;
import app.util.SystemInfoUtils;

import engine.check.ContextInitializer;
import engine.check.EventJsonBuilder;
import engine.check.KeyValueManager;
import engine.check.TimeUtils;
import engine.event.EventType;
import engine.event.TrackEvent;
import engine.model.RemoteConfig;

import event.store.EventDbManager;

import task.PeriodicTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataCollectionManager {//数据采集管理者，即主要的流程都在这里进行处理

    public static DataCollectionManager getInstance() {
        return DataCollectionHolder.getInstance();
    }

    /**
     * SDK初始化
     */
    public void init() {
        // fetchSettingsAsync only submits work, so the steps below run without waiting for the
        // fetched settings.
        SettingLoader.loadSettings();
        fetchSettingsAsync();
        checkSessionTimeout();//检查是否为新的session
        initSystemInfo();//初始化上下文、广告id与distinct_id
        // Must run before trackStartEvent, which reads the track-allowed flag set here; on a first
        // launch the window restored here is then replaced by handleFirstDay.
        initTracking();//判断追踪是否被允许
        reportInstallIfNeeded();
        runPendingTask();//运行待执行的任务
        handleFirstDay();//处理安装
        trackStartEvent();//触发启动事件
        scheduleInstallReport();
        startBackgroundInit();//更新事件状态并注册网络监听
        scheduleTimer();//定时任务，定时上报事件
        fetchAttribution();//归因data
    }
    //内部单例类获取实例
    public static final class DataCollectionHolder {
        public static final DataCollectionManager INSTANCE = new DataCollectionManager();
        public static DataCollectionManager getInstance() {
            return INSTANCE;
        }
    }

    //获取当天日志序号
    @SuppressLint("SimpleDateFormat")
    public synchronized int getDailyLogIndex(EventType eventType) {
        // These two event types always get index 0 and leave the stored counter untouched.
        if (eventType == EventType.TRACK_EVENT_TYPE_APPLICATION_START_SINGLE || eventType == EventType.TRACK_EVENT_TYPE_USER_SET) {
            return 0;
        }
        // A new formatter on each call; days are compared as yyyy-MM-dd strings in the default
        // time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String date = formatter.format(curDate);
        String storedDate = PreferenceCache.getCachedString("current_date", "");
        int logIndex = 1;
        int storedLogCount = PreferenceCache.getIntOrDefault("log_count", 1);
        // New day: the counter restarts, so this call returns 1 and stores 2 for the next call.
        // Example: a stored count of 7 from an earlier day gives index 1 and stores 2.
        if (EventJsonBuilder.isNotEmpty(storedDate) && !date.equals(storedDate)) {
            synchronized (DataCollectionManager.this) {
                PreferenceCache.putString("current_date", date);
                PreferenceCache.putInt("log_count", 2);
            }
        } else {
            // Same day: the stored count is returned and incremented, e.g. stored 5 returns 5 and
            // stores 6. With no stored date nothing is written and the stored count (default 1) is
            // returned.
            if (EventJsonBuilder.isNotEmpty(storedDate) && date.equals(storedDate)) {
                synchronized (DataCollectionManager.this) {
                    PreferenceCache.putInt("log_count", storedLogCount + 1);
                }
            }
            logIndex = storedLogCount;
        }
        // SdkCore gets the index plus one, which equals the value stored for the next call
        // whenever a date was stored.
        SdkCore.getInstance().setLogCount(logIndex + 1);
        return logIndex;
    }

    //设置初始化方法
    private void initSystemInfo() {
        ContextInitializer.init(SdkCore.getInstance().getContext());
        AdIdManager.initAdIds(SdkCore.getInstance().getContext());
        dealDistinctId();
    }

    private void dealDistinctId(){
        ReportCallback reportCallback = SdkCore.getInstance().getReportCallback();//获取distinct id回调
        String storedDistinctId = PreferenceCache.getString("distinct_id");//读取存储的distinct_id
        int storedDistinctIdType = PreferenceCache.getIntOrDefault("distinct_id_type", -1);//读取存储的id_type
        // A stored id is reused with its stored type (-1 when absent), and the report callback, if
        // set, receives 0.
        if (!EventJsonBuilder.isEmpty(storedDistinctId)) {//distinct_id不为空存值
            SystemInfoUtils.storeDistinctIdInfo(storedDistinctId, storedDistinctIdType);
            if (EventJsonBuilder.isNotNull(reportCallback)) {
                reportCallback.onResult(0);
            }
        } else {//创建distinct_id
            // With no stored id, creation is left to SystemInfoUtils and the callback is not
            // invoked from this method.
            SystemInfoUtils.createDistinctId();
        }
    }

    //设置session等的初始化
    private void initTracking() {
        cacheDeviceInfo();
        boolean allow = isTrackAllowed();// 判断是否允许追踪，database超过限制
        SdkCore.getInstance().setTrackAllowed(allow);
        // Copies the window saved by setFirstDayTimeWindow into LaunchInfo; both values are 0
        // until a first launch has stored them.
        restoreFirstDayWindow();// 恢复首日时间窗口
    }

    //未发送安装事件且配置允许时，上报安装
    private void reportInstallIfNeeded() {
        boolean isInstallSend = PreferenceCache.getBooleanOrDefault("install_send", false);
        // Flushes at once only when install reporting is enabled and install_send is still false;
        // scheduleInstallReport checks the same flag without looking at the config.
        if (SdkCore.getInstance().getSdkConfig().isInstallReportEnabled() && !isInstallSend) {
            EventReporter.getInstance().flushAsync(true);
        }
    }

    //后台单线程初始化
    private void startBackgroundInit() {
        // Runs on its own single-thread executor, shut down once its task has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // handleAppStart and startNetworkMonitor each submit to yet another executor, so this
        // thread only hands the database update and the network registration to two further
        // threads.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                handleAppStart(DataCollectionManager.this);//数据库中事件状态标记为3
                startNetworkMonitor(DataCollectionManager.this);//注册网络监听
            }
        });
        executor.shutdown();
    }

    @SuppressLint("SimpleDateFormat")
    private void handleFirstDay() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");//格式化时间，作为key
        //获取是否为第一天标志位
        boolean isFirstDay = PreferenceCache.getBooleanOrDefault("is_frist_day", true);
        //获取第一天开始时间
        String firstDayStartDate = PreferenceCache.getCachedString("frist_day_start_time", "");
        //是第一天并且未存过第一天的时间 -> 初次启动App 并且提交运行第一次事件 并且 进行数据缓存处理
        if (isFirstDay && EventJsonBuilder.isEmpty(firstDayStartDate)) {
            PreferenceCache.putBoolean("is_frist_day", true);//第一天
            long curTime = System.currentTimeMillis();//记录当前时间
            // Also persists the window, so restoreFirstDayWindow reloads it on later launches.
            setFirstDayTimeWindow(curTime);//设置首日时间窗口
            String date = formatter.format(new Date(curTime));//获取时间
            PreferenceCache.putString("frist_day_start_time", date);//开始时间
            PreferenceCache.putString("current_date", date);
            // Resets the counter read by getDailyLogIndex, so its first call today returns 1.
            PreferenceCache.putInt("log_count", 1);
            String uuid = UUID.randomUUID().toString();//为设备生成新的uuid
            SdkCore.getInstance().getExtendedProperties().setUuid(uuid);//保存uuid
            PreferenceCache.putString("UUID", uuid);
            EventDispatcher2.getInstance().dispatch(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL, "", null, null, null));//首次安装事件
        }
        //第一天并且存过第一天的时间：当前日期不为第一天开始日期时，设置首次标记位为false
        if (isFirstDay && EventJsonBuilder.isNotEmpty(firstDayStartDate)) {
            // Once the formatted current date differs from the stored start date, the flag is
            // cleared; both blocks need it true, and this method never sets it back.
            String storedStartDate = PreferenceCache.getCachedString("frist_day_start_time", "");
            String date = formatter.format(new Date(System.currentTimeMillis()));
            if (!date.equals(storedStartDate)) {
                PreferenceCache.putBoolean("is_frist_day", false);
            }
        }
    }

    private void restoreFirstDayWindow() {//获取第一天的时间间隔
        long start = PreferenceCache.getLongOrDefault("first_day_start_time_interval", 0L);
        long end = PreferenceCache.getLongOrDefault("first_day_end_time_interval", 0L);
        SdkCore.getInstance().getLaunchInfo().setFirstDayStartTime(start);
        SdkCore.getInstance().getLaunchInfo().setFirstDayEndTime(end);
    }

    //异步拉取配置
    private void fetchSettingsAsync() {
        // The executor is shut down right after the submit, so its thread ends once fetchSettings
        // returns and nothing waits for the result.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                new SettingService2().fetchSettings();
            }
        });
        executor.shutdown();
    }

    private void runPendingTask() {
        //运行未完整执行的任务
        PeriodicTask pendingTask = SdkCore.getInstance().getPeriodicTask();
        // Starts the stored PeriodicTask only when one exists and reports itself ready; otherwise
        // nothing happens.
        if (EventJsonBuilder.isNotNull(pendingTask) && pendingTask.isReady()) {
            pendingTask.start();
        }
    }

    //后台处理
    public static void handleAppStart(DataCollectionManager dataCollectionManager) {
        dataCollectionManager.updateSessionState();
    }

    public static void startNetworkMonitor(DataCollectionManager dataCollectionManager) {
        dataCollectionManager.registerNetworkCallback();//注册网络监听回调
    }

    private void cacheDeviceInfo() {
        DeviceIdentityUtils.loadDeviceIdentity(SdkCore.getInstance().getContext());
    }

    /**
     * The size is checked first; tracking is allowed only while the table is under the size limit
     * and holds fewer than 10000 events, e.g. 9999 events allows tracking and 10000 blocks it.
     */
    private boolean isTrackAllowed() {
        //数据库大小达到32MB或事件条数达到上限时，不允许追踪
        if (EventDbManager.getInstance().getDatabaseSize("se_track_event") >= 33554432L) {
            return false;
        }
        if (EventDbManager.getInstance().countTrackEvents() < 10000) {
            return true;
        }
        return false;
    }

    private void scheduleTimer() {
        Timer timer = new Timer();
        // The ReportTimerTask constructor schedules itself on this timer, so periodic reporting
        // starts here; SdkCore then keeps references to both.
        ReportTimerTask task = new ReportTimerTask(timer);//设置定时上报
        SdkCore.getInstance().setReportTimerTask(task);
        SdkCore.getInstance().setReportTimer(timer);
    }

    private void scheduleInstallReport() {
        // InstallReportTask gets a fresh Timer, and no reference to the task or its timer is kept
        // here.
        if (!PreferenceCache.getBooleanOrDefault("install_send", false)) {
            //尚未发送安装事件时，启动安装上报定时任务
            new InstallReportTask(new Timer());
        }
    }

    private void registerNetworkCallback() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Any exception during registration is caught and dropped, so no callback is
                // registered and nothing is reported.
                try {
                    Context context = SdkCore.getInstance().getContext();
                    // Without a context no callback is registered.
                    if (EventJsonBuilder.isNotNull(context)) {
                        ConnectivityManager connectivityManager =
                                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);//网络能力
                        NetworkRequest request = new NetworkRequest.Builder().build();//网络请求
                        NetworkChangeListener listener = new NetworkChangeListener();//网络能力变化监听
                        //添加网络能力监听
                        if (EventJsonBuilder.isNotNull(connectivityManager) &&
                                EventJsonBuilder.isNotNull(request)) {
                            // Uses a default NetworkRequest with no added capabilities; no
                            // matching unregister call is made here.
                            connectivityManager.registerNetworkCallback(request, listener);
                        }

                    }
                } catch (Exception ignored) {
                }
            }
        });
        executor.shutdown();
    }

    public void requestAttribution() {
        // Fails with onError(1004) only when a first request time is stored, more than attValidity
        // days have passed (15 when attValidity is not positive) and a callback exists; e.g.
        // attValidity 7 with 8 days elapsed fails. Without a callback the request always goes
        // ahead.
        AttributionListener callback = SdkCore.getInstance().getSdkConfig().getAttributionCallback();//获取归因回调
        //获取第一次请求时间 long类型 -> 默认0
        long firstRequestAttrTime = PreferenceCache.getLongOrDefault("first_request_attr_time", 0L);
        //当前时间
        long curTime = System.currentTimeMillis();
        //从远程配置获取归因天数attributionDays，未配置时按15天计算
        int attributionDays = SdkCore.getInstance().getRemoteConfig().attValidity;

        //判断是否有第一次请求时间，并且当前时间和第一次请求时间超过归因时间，接取归因失败并回调
        if (firstRequestAttrTime > 0 && curTime - firstRequestAttrTime > (attributionDays > 0 ? attributionDays : 15) * DateUtils.DAY_IN_MILLIS &&
                EventJsonBuilder.isNotNull(callback)) {
            RecordLogHelper.recordEvent(20009, "get attribution failed,errorCode:1004",
                    null, "MetricSDK.DataCollationManager", "checkAndGetAttribution()", 0);
            callback.onError(1004);
        } else {
            //Executor线程中创建一个定时器
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The executor thread only schedules the request 2 seconds ahead on a new Timer and
            // then exits.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each call creates a new Timer, cancelled once its single task has run.
                        Timer timer = new Timer();
                        //定时任务
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                //运行归因异步请求
                                new AttributionService().requestAttribution();
                                timer.cancel();
                            }
                        };
                        //安排任务在延迟 2000 毫秒后执行，即延迟2秒
                        timer.schedule(task, 2000);
                    } catch (Exception e) {
                        //记录错误信息
                        RecordLogHelper.recordEvent(20005, e.toString(),
                                null, "MetricSDK.DataCollationManager", "getAttribution()", 0);
                        // Only failures while creating or scheduling the Timer land here;
                        // exceptions inside the delayed request occur on the Timer thread, outside
                        // this block.
                        SdkCore.getInstance().getErrorReporter().report(e);
                    }
                }
            });
            executor.shutdown();
        }

    }

    private void fetchAttribution() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                //归因缓存
                String cacheAttr = PreferenceCache.getCachedString("attribution_cache", "");
                // A cached attribution ends the work here: it goes to onSuccess and no request is
                // made, even when the JSON fails to parse.
                if (EventJsonBuilder.isNotEmpty(cacheAttr)) {
                    AttributionListener callback = SdkCore.getInstance().getSdkConfig().getAttributionCallback();//监听器回调
                    try {
                        callback.onSuccess(new JSONObject(cacheAttr));//返回成功
                    } catch (JSONException e) {
                        SdkCore.getInstance().getErrorReporter().report(e);//解析失败时上报异常
                    }
                    return;
                }
                //判断是否发送过install_app上报
                boolean isInstallSend = PreferenceCache.getBooleanOrDefault("install_send", false);
                if (!isInstallSend) {
                    try {
                        // After the 3 second wait, both the database and install_send are checked
                        // again, and the request goes out only if neither shows an install.
                        Thread.sleep(3000);//线程等待3000ms -》3s
                        boolean hasInstallLog = EventDbManager.getInstance().hasAppInstallEvent();//在db里查询install_app是否存在
                        isInstallSend = PreferenceCache.getBooleanOrDefault("install_send", false);
                        if (!hasInstallLog && !isInstallSend) {
                            requestAttribution();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the wait skips the request for this launch.
                        SdkCore.getInstance().getErrorReporter().report(e);
                    }
                } else {
                    // Install already sent: request at once, without the wait.
                    requestAttribution();
                }
            }
        });
        executor.shutdown();
    }

    private void setFirstDayTimeWindow(long currentTime) {//精确到小时，获取一天时间
        try {
            // Example: a time 25 minutes past an hour truncates to that hour; the window then runs
            // from 24 hours before that hour to 25 hours after it, 49 hours in all.
            long currentHour = currentTime - currentTime % DateUtils.HOUR_IN_MILLIS;//当前整小时的时间戳
            long startMillis = currentHour - DateUtils.DAY_IN_MILLIS; //从当前时间向前推 24 小时
            long endMillis = currentHour + 90000000L;//当前时间向后推 25 小时

            SdkCore.getInstance().getLaunchInfo().setFirstDayStartTime(startMillis);
            SdkCore.getInstance().getLaunchInfo().setFirstDayEndTime(endMillis);
            PreferenceCache.putLong("first_day_start_time_interval", startMillis);
            PreferenceCache.putLong("first_day_end_time_interval", endMillis);
        } catch (Exception e) {
            SdkCore.getInstance().getErrorReporter().report(e);
        }

    }
    //判断启动是否允许发送
    private void trackStartEvent() {
        // The start event is dispatched and flushed only when initTracking allowed tracking; the
        // session is stopped either way.
        if (SdkCore.getInstance().isTrackAllowed()) {
            EventDispatcher2.getInstance().dispatch(new TrackEvent(
                    EventType.TRACK_EVENT_TYPE_APPLICATION_START, "", null, null, null
            ));
            EventDispatcher2.getInstance().flush();
        }
        Session se = SdkCore.getInstance().getSession();
        se.stop();
    }

    private void updateSessionState() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on its own executor, so callers do not wait for the database update.
                EventDbManager.getInstance().updateAllTrackEventStates(3);//数据库标记事件状态
            }
        });
        executor.shutdown();
    }

    private void checkSessionTimeout() {//判断是否为新的session
        RemoteConfig config = SdkCore.getInstance().getRemoteConfig();
        // Example: sessionIntervalTime 60 gives a 60000 ms limit; without a RemoteConfig the limit
        // is 30000 ms.
        long sessionTimeout = EventJsonBuilder.isNotNull(config) ? config.sessionIntervalTime * 1000L : 30 * 1000L;//session最大时间
        // Compares against elapsedRealtime, so the stored exit time must come from the same clock;
        // a negative gap means the exit was before a reboot, which also ends the session.
        long gap = SystemClock.elapsedRealtime() - KeyValueManager.getInstance().getLong("exit_app_time", 0L);
        // Example: with a 30000 ms limit, a gap of 12000 continues the session, while 45000 or a
        // negative gap starts a new one.
        boolean newSession = gap < 0 || gap > sessionTimeout;//当前时间减去退出时间是否大于设定的时间
        if (!newSession) {
            // Only a continuing session updates the exit time here.
            SdkCore.getInstance().setExitTime(TimeUtils.now());//更新退出时间
        }
        SdkCore.getInstance().setNewSession(newSession);//设置是否为新的session
    }
}
