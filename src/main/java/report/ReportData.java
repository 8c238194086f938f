package report;

/**
 * Outcome of one remote-config fetch, filled by RemoteConfigManager.fillReport and sent by
 * ConfigParser.report. Costs are in milliseconds.
 */
public class ReportData {
    public int resultCode;
    public String errorMessage;
    public String deviceId;
    public int retryCount;
    public long requestCost;
    public long responseCost;
    public long finalCost;
    public long totalCost;
    public String key;
    /**
     * Holds whichever config value was fetched for key, so readers must check its runtime type.
     */
    public Object value;
}
