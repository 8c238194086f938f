package config;

import android.content.Context;

import app.util.CommonProperties;

import engine.core.SdkCore;

/**
 * The SDK's context and device id for remote config; the device id is the SDK's distinct id.
 */
public final class DeviceIdHelper {

    /**
     * Holds no state; each getter reads SdkCore at call time, so it follows the SDK's current
     * context and ids.
     */
    private static final DeviceIdHelper INSTANCE = new DeviceIdHelper();

    private DeviceIdHelper() {
    }

    public static DeviceIdHelper getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return SdkCore.getInstance().getContext();
    }

    /**
     * The distinct id from the extended properties, else the cached one; "" before it exists.
     */
    public String getDeviceId() {
        return CommonProperties.getDistinctId(SdkCore.getInstance().getExtendedProperties());
    }
}
