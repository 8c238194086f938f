/*
 * Supplies the fixed HTTPS address from which the global rule configuration is requested.
 */
package app.settings.report;

/**
 * 请求规则配置地址
 *
 */
public class RuleConfig {

    /**
     * 规则配置请求URL<br>
     *
     * @return 规则配置URL
     */
    public static String getUrl() {
        return "https://config-host.example/rule/config/global/info";
    }


}
