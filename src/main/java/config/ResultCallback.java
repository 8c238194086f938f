package config;

/**
 * Answer of RemoteConfigManager.fetchAsync: the parameter's value typed by its stored row, or null
 * when the parameter is unknown.
 */
public interface ResultCallback {

    /**
     * Implementations must handle null, which stands for an unknown parameter.
     */
    void onResult(Object result);
}
