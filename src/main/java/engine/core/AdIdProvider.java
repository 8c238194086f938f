package engine.core;

import android.content.Context;

import app.util.AdIdManager;
import app.util.MethodInvoker;

/**
 * The device's advertising id and its limit flag, read from the advertising-id service within a
 * timeout.
 */
public final class AdIdProvider {

    private AdIdProvider() {
    }

    public static final class AdIdResult {
        private final String adId;
        private final boolean limited;

        AdIdResult(String adId, boolean limited) {
            this.adId = adId;
            this.limited = limited;
        }

        public String getAdId() {
            return adId;
        }

        public boolean isLimited() {
            return limited;
        }
    }

    /**
     * Null when the service is missing, fails or does not answer within timeoutMillis.
     */
    public static AdIdResult fetch(final Context context, long timeoutMillis) {
        return AdIdManager.runWithTimeout(context, () -> readAdId(context), timeoutMillis);
    }

    private static AdIdResult readAdId(Context context) throws Exception {
        Object info = MethodInvoker.getAdvertisingIdInfo(context);
        if (info == null) {
            return null;
        }
        String adId = (String) MethodInvoker.invokeMethod(info, "getId", null);
        Object limitFlag = MethodInvoker.invokeMethod(info, "isLimitAdTrackingEnabled", null);
        return new AdIdResult(adId, limitFlag instanceof Boolean && (Boolean) limitFlag);
    }
}
