package engine.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

import engine.cache.CacheStrategy;
import engine.report.ReporterType;

/**
 *
 * 网络配置类
 *
 * @hide
 */
public final class NetworkConfig {

    /**
     * The final fields are fixed at build. serverUrl, compressed, enableCache and the other plain
     * fields stay writable afterwards. properties is the builder's own map, not a copy, so later
     * puts on the builder show up here, and every config built from it shares that one map.
     */
    public final Map<String, Object> properties;
    public final boolean applyDefaults;
    public final X509TrustManager trustManager;
    public final HostnameVerifier hostnameVerifier;
    public final CacheStrategy cacheStrategy;
    public final List<Object> interceptors;
    public final ReporterType reporterType;

    /**
     * server url
     */
    public String serverUrl;

    /**
     * flag whether to compress the network request parameters
     */
    public boolean compressed;

    /**
     * flag whether to the parameters in the network requests are encrypted
     */
    public boolean enableEncryption = false;


    /**
     * flag whether to enable caching for network requests
     */
    public boolean enableCache = false;

    /**
     * flag whether to enable redirects for network requests
     */
    public boolean allowRedirect = false;

    public boolean allowCookies = false;

    /**
     * null means no override, which is not the same as false. The getters return the boxed value,
     * so check for null before unboxing.
     */
    public Boolean cacheOverride = null;

    public Boolean debugOverride = null;

    /**
     * flag whether to use a secure connection
     */
    public boolean secure = false;

    public AttributionListener callback;

    public Boolean getCacheOverride() {
        return cacheOverride;
    }

    public Boolean getDebugOverride() {
        return debugOverride;
    }

    public AttributionListener getCallback() {
        return callback;
    }

    public List<Object> getInterceptors() {
        return interceptors;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    public ReporterType getReporterType() {
        return reporterType;
    }

    public boolean isAllowRedirect() {
        return allowRedirect;
    }

    public boolean isApplyDefaults() {
        return applyDefaults;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isEnableCache() {
        return enableCache;
    }

    public boolean isAllowCookies() {
        return allowCookies;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    public void setCallback(AttributionListener callback) {
        this.callback = callback;
    }

    /**
     * Reads the builder's current values at construction time. Only the properties map stays
     * linked to the builder afterwards.
     */
    public NetworkConfig(Builder builder) {
        this.properties = Builder.getProperties(builder);
        this.applyDefaults = Builder.isApplyDefaults(builder);
        this.trustManager = Builder.getTrustManager(builder);
        this.hostnameVerifier = Builder.getHostnameVerifier(builder);
        this.reporterType = Builder.getReporterType(builder);
        // Stays null unless withCacheStrategy was called.
        this.cacheStrategy = builder.cacheStrategy;
        this.compressed = Builder.isCompressed(builder);
        this.enableEncryption = Builder.isEnableEncryption(builder);
        this.interceptors = Builder.getInterceptors(builder);
        this.enableCache = Builder.isEnableCache(builder);
        this.allowRedirect = builder.allowRedirect;
        this.allowCookies = builder.allowCookies;
        this.cacheOverride = Builder.getCacheOverride(builder);
        this.debugOverride = Builder.getDebugOverride(builder);
        this.serverUrl = builder.serverUrl;
        this.secure = builder.secure;
    }

    /**
     * Builder class for {@link NetworkConfig} objects.
     * After setting any optional configuration parameters call the {@link NetworkConfig.Builder#build()}
     * to configuration object.
     */
    public static final class Builder {

        /**
         * Defaults: every flag off, reporterType REPORTER_TYPE_DEFAULT, overrides null. serverUrl,
         * trustManager, hostnameVerifier and interceptors stay null unless assigned.
         */
        public final Map<String, Object> properties = new HashMap<>();
        public String serverUrl;
        public boolean applyDefaults = false;
        public X509TrustManager trustManager;
        public HostnameVerifier hostnameVerifier;
        public CacheStrategy cacheStrategy;
        public ReporterType reporterType = ReporterType.REPORTER_TYPE_DEFAULT;
        /**
         * flag whether to compress the network request parameters
         */
        public boolean compressed = false;

        /**
         * flag whether to the parameters in the network requests are encrypted
         */
        public boolean enableEncryption = false;
        /**
         * flag whether to enable caching for network requests
         */
        public boolean enableCache = false;
        /**
         * flag whether to use a secure connection
         */
        public boolean secure;
        /**
         * flag whether to enable cookie policy
         */
        public boolean allowCookies = false;
        /**
         * flag whether to enable redirects for network requests
         */
        public boolean allowRedirect = false;

        public List<Object> interceptors;

        /**
         * 临时缓存配置
         */
        public Boolean cacheOverride = null;

        /**
         * 临时调试模式配置
         */
        public Boolean debugOverride = null;

        /**
         * Builder constructor method.
         */
        public Builder() {
        }

        /**
         * Raw return types; callers assign them to typed fields without a check.
         */
        public static Map getProperties(Builder builder) {
            return builder.properties;
        }

        public static boolean isApplyDefaults(Builder builder) {
            return builder.applyDefaults;
        }

        public static Boolean getDebugOverride(Builder builder) {
            return builder.debugOverride;
        }

        public static X509TrustManager getTrustManager(Builder builder) {
            return builder.trustManager;
        }

        public static HostnameVerifier getHostnameVerifier(Builder builder) {
            return builder.hostnameVerifier;
        }

        public static ReporterType getReporterType(Builder builder) {
            return builder.reporterType;
        }

        public static boolean isCompressed(Builder builder) {
            return builder.compressed;
        }

        public static boolean isEnableEncryption(Builder builder) {
            return builder.enableEncryption;
        }

        public static List getInterceptors(Builder builder) {
            return builder.interceptors;
        }

        public static boolean isEnableCache(Builder builder) {
            return builder.enableCache;
        }

        public static Boolean getCacheOverride(Builder builder) {
            return builder.cacheOverride;
        }

        /**
         * Takes a primitive, so once set the override cannot go back to null through the builder.
         * The same holds for withDebugOverride.
         */
        public Builder withCacheOverride(boolean cacheOverride) {
            this.cacheOverride = cacheOverride;
            return this;
        }

        public Builder withDebugOverride(boolean debugOverride) {
            this.debugOverride = debugOverride;
            return this;
        }

        /**
         * Returns a fully configured {@link NetworkConfig} object.
         */
        public NetworkConfig build() {
            // No validation; serverUrl may still be null. build can be called again, and later
            // builder changes reach only newly built configs, apart from the shared properties
            // map.
            return new NetworkConfig(this);
        }

        /**
         * @param enableEncryption flag whether to the parameters in the network requests are encrypted
         */
        public Builder withEncryption(boolean enableEncryption) {
            this.enableEncryption = enableEncryption;
            return this;
        }

        /**
         * @param secure flag whether to use a secure connection
         */
        public Builder withSecure(boolean secure) {
            this.secure = secure;
            return this;
        }

        /**
         * @param compressed flag whether to compress the network request parameters
         */
        public Builder withCompression(boolean compressed) {
            this.compressed = compressed;
            return this;
        }

        /**
         * @param enableCache flag whether to enable caching for network requests
         */
        public Builder withCache(boolean enableCache) {
            this.enableCache = enableCache;
            return this;
        }

        public Builder withDefaults() {
            // Only sets the flag; no defaults are applied here.
            this.applyDefaults = true;
            return this;
        }

        /**
         * @param allowRedirect flag whether to enable redirects for network requests
         */
        public Builder withRedirect(boolean allowRedirect) {
            this.allowRedirect = allowRedirect;
            return this;
        }

        /**
         * @param serverUrl server url
         */
        public Builder withServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /**
         * @param allowCookies flag whether to enable cookie policy
         */
        public Builder withCookies(boolean allowCookies) {
            this.allowCookies = allowCookies;
            return this;
        }

        /**
         * @param cacheStrategy set the cache policy for network requests
         */
        public Builder withCacheStrategy(CacheStrategy cacheStrategy){
            this.cacheStrategy = cacheStrategy;
            return this;
        }

    }
}
