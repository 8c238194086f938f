// Stand-in for the OAID plugin's manager, which OaidLoader loads by class name; used because the
// real plugin can't be had here. The package is the one OaidLoader names.
package com.reyun.plugin.oaid;

import android.content.Context;

import device.oaid.OaidManager;

/**
 * Answers at once, on the calling thread, with the device OAID stand-in's id, so both OAID routes
 * of the SDK see the same stable value for the process.
 */
public final class GetOaidManager {

    private static final GetOaidManager INSTANCE = new GetOaidManager();

    private GetOaidManager() {
    }

    public static GetOaidManager getInstance() {
        return INSTANCE;
    }

    /** Calls doGetSuccess with the OAID, or doGetFailed when there is no context. */
    public void doGetOaid(Context context, OaidResultCallback callback) {
        if (callback == null) {
            return;
        }
        if (context == null) {
            callback.doGetFailed("context is null");
            return;
        }
        callback.doGetSuccess(new OaidResultCallback.Result(OaidManager.getInstance().getOaid()));
    }
}
