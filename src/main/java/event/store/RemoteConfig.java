package event.store;

/**
 * One remote-config parameter, a row of se_remote_config.
 */
public class RemoteConfig {
    /**
     * Primary key of se_remote_config, so the table holds one row per name.
     */
    public String name;
    public int type;
    public String value;
    public int source;
    public int dataStatus;
    public String subjectName;
    public String subjectValue;
    public String groupId;
    public String entityId;
    public int status;
}
