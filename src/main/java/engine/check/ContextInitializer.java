package engine.check;

import android.content.Context;

import app.util.DeviceIdentityUtils;
import app.util.PreferenceCache;

/**
 * Prepares the context-bound state of a start: the preferences are open and the install is
 * marked for the stored-count flush (RefreshInstallChecker).
 */
public final class ContextInitializer {
    private ContextInitializer() {
    }

    public static void init(Context context) {
        // A null context does nothing: no preferences are opened and no install is marked.
        if (EventJsonBuilder.isNull(context)) {
            return;
        }
        // Opened first, so the preference cache exists before the install is marked.
        PreferenceCache.getInstance(context);
        DeviceIdentityUtils.markRefreshInstall();
    }
}
