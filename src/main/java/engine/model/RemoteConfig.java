package engine.model;

/**
 * The server-given settings, applied by SettingLoader from the cached "setting_data". Times are in
 * seconds; zero or less means "use the reader's default".
 */
public class RemoteConfig {
    /**
     * Fields start at the Java defaults (null, 0, false) until SettingLoader fills them. Only
     * sessionIntervalTime has its own start value.
     */
    public String receiverDomain;
    public String ruleDomain;
    public String receiverSdkLogDomain;
    public long settingInterval;
    public int receiverTimeout;
    public int ruleTimeout;
    public int settingTimeout;
    public long ruleInterval;
    public int receiverRetryTimes;
    public int ruleRetryTimes;
    public int settingRetryTimes;
    public int gaidTimeout;
    public int gaidRetryTimes;
    public int metaTimeout;
    /**
     * Each polling range is a min and max pair, kept separately for settings and for rules.
     */
    public long settingPollingMinRange;
    public long settingPollingMaxRange;
    public long rulePollingMinRange;
    public long rulePollingMaxRange;
    public int attDataInterval;
    public int attRetryLimit;
    public int attTimeout;
    public int attValidity;
    public int attRequestInterval;
    public int eventPollingInterval;
    public int eventPollingMaxCount;
    public boolean disableReportEvent;
    /**
     * Record-log report mode: 0 sends only the current log, 1 goes through the stored queue.
     */
    public int allowLogEventStorage;
    public int flushBulkSize;
    public int oaidTimeout;
    public int oaidRetryTimes;
    /**
     * The session timeout; 30 s until the server sets it.
     */
    public int sessionIntervalTime = 30;
    public int disableRecordLog;
    public int enable2GReporting;
}
