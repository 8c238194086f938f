/*
 * Process-wide wrapper around a KeyValueStore that guards every read and write. Empty keys or a
 * missing store give the caller's default, or do nothing for writes. Exceptions from the store are
 * logged through SdkCore instead of thrown. The store is opened once, in the constructor run by
 * the lazy holder, under whatever storage key SdkCore reports at that moment.
 */
package engine.check;

import engine.core.SdkCore;

public class KeyValueManager {
    /**
     * Stays null when SdkCore has no storage key at construction. Since the singleton is built
     * only once, every later call then falls back to defaults or no-ops for the life of the
     * process.
     */
    public KeyValueStore storage;

    public static KeyValueManager getInstance() {
        return InstanceHolder.get();
    }

    public KeyValueManager() {
        final String productName = SdkCore.getInstance().getStorageKey();
        if (EventJsonBuilder.isNotEmpty(productName)) {
            storage = new KeyValueStore.Builder(productName, "se_fk_sp").build();
        }
    }

    /**
     * 单例持有者，首次访问时初始化
     */
    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first touched, so class initialization gives lazy,
         * one-time construction without explicit locking.
         */
        public static final KeyValueManager INSTANCE = new KeyValueManager();

        public static KeyValueManager get() {
            return INSTANCE;
        }
    }


    public Boolean getBoolean(String key, boolean defValue) {
        if (EventJsonBuilder.isEmpty(key) || EventJsonBuilder.isNull(storage)) {
            return defValue;
        }
        try {
            // Store exceptions are logged and defValue returned, so reads do not pass store
            // failures on to the caller.
            return storage.getBoolean(key, defValue);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
        return defValue;
    }

    public long getLong(String key, long defValue) {
        if (EventJsonBuilder.isEmpty(key) || EventJsonBuilder.isNull(storage)) {
            return defValue;
        }
        try {
            return storage.getLong(key, defValue);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
        return defValue;
    }

    public String getString(String key, String defValue) {
        if (EventJsonBuilder.isEmpty(key) || EventJsonBuilder.isNull(storage)) {
            return defValue;
        }
        try {
            return storage.getString(key, defValue);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
        return defValue;
    }

    public void putBoolean(String key, boolean newValue) {
        if (EventJsonBuilder.isEmpty(key) || EventJsonBuilder.isNull(storage)) {
            return;
        }
        try {
            storage.putBoolean(key, newValue);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    public void putLong(String key, long newValue) {
        if (EventJsonBuilder.isEmpty(key) || EventJsonBuilder.isNull(storage)) {
            return;
        }
        try {
            storage.putLong(key, newValue);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    public void putString(String key, String newValue) {
        // Unlike the other setters, an empty value is also skipped, so putString(key, "") leaves
        // an earlier value in place; use remove to clear it.
        if (EventJsonBuilder.isEmpty(key) || EventJsonBuilder.isEmpty(newValue) || EventJsonBuilder.isNull(storage)) {
            return;
        }
        try {
            storage.putString(key, newValue);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }


    public void remove(String key) {
        if (EventJsonBuilder.isEmpty(key) || EventJsonBuilder.isNull(storage)) {
            return;
        }
        try {
            storage.remove(key);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }
}
