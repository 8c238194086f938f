/*
 * Lazily created singleton that forwards both ContextProvider calls to a CoreFacade instance and
 * returns null for each while that instance is null.
 */
package context;

import android.content.Context;

import facade.CoreFacade;

/**
 * Process-wide holder over the SDK's start, CoreFacade; the context is null until the SDK is
 * started.
 */
public class ProviderHolder implements ContextProvider{
    /**
     * Assigned once when the holder is constructed and never reassigned, so every later call goes
     * through the same CoreFacade object.
     */
    private ContextProvider provider = CoreFacade.getInstance();
    private static ProviderHolder instance;

    private ProviderHolder(){}

    /**
     * The first unsynchronized null test skips the lock once the instance exists.
     */
    public static ProviderHolder getInstance() {
        if (instance == null) {
            synchronized (ProviderHolder.class) {
                if (instance == null) {
                    instance = new ProviderHolder();
                }
            }
        }
        return instance;
    }

    @Override
    public CoreFacade getCore() {
        return provider == null ? null : provider.getCore();
    }

    @Override
    public Context getContext() {
        return provider == null ? null : provider.getContext();
    }
}
