package config;

/**
 * Answer of RemoteConfigManager.fetchAsyncWithValue: the parameter's value, or the caller's default
 * when it is unknown or cannot be read as the default's type.
 */
public interface ValueResultCallback<V> {

    /**
     * A value that cannot be converted gives the default, not null, unless the default is itself
     * null.
     */
    void onResult(V result);
}
