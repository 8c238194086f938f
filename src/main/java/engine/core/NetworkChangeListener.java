/*
 * Reports connectivity changes to page script as the _network_type property. Each callback passes
 * its work to one shared single-thread executor. Wi-Fi pushes 9, a lost network pushes 0, and a
 * cellular network pushes a code derived from the TelephonyManager radio type, which is also kept
 * in networkType. A network with neither transport pushes nothing.
 */
package engine.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import engine.check.EventJsonBuilder;

import app.util.JsBridgeUtils;

/**
 * @hide
 */
public class NetworkChangeListener extends ConnectivityManager.NetworkCallback {

    /**
     * -1 until a cellular network is classified; Wi-Fi and lost networks do not change it.
     */
    public int networkType = -1;
    // One thread for every change, so each push lands in the order the changes came.
    private final ExecutorService service = Executors.newSingleThreadExecutor();

    /**
     * Static accessors that take the listener as a parameter.
     */
    public static int getNetworkType(NetworkChangeListener listener) {
        return listener.networkType;
    }

    /**
     * Returns the same value it stored.
     */
    public static int setNetworkType(NetworkChangeListener listener, int networkType) {
        listener.networkType = networkType;
        return networkType;
    }

    /**
     * Nothing is pushed here; the type is derived only in onCapabilitiesChanged, where the
     * transports are known.
     */
    @Override
    public void onAvailable(Network network) {

    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // Capabilities are read inside the task, after this callback has returned. Wi-Fi is
        // checked first, so a network reporting both transports counts as Wi-Fi.
        if (EventJsonBuilder.isNotNull(networkCapabilities)) {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            JsBridgeUtils.pushPropertyToJs("_network_type", 9);
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            // A failure in this lookup, such as a null context or an exception
                            // from the telephony call, is caught below and logged.
                            Context context = SdkCore.getInstance().getContext();
                            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            int telephonyNetworkType = tm.getNetworkType();
                            // Radio types map as: unknown to 1; GPRS, EDGE, CDMA, 1xRTT, iDEN and
                            // GSM to 2; the EVDO, UMTS, HSPA, eHRPD and TD-SCDMA types to 3; LTE
                            // to 4; NR to 5; IWLAN to 6. Any other value leaves -1, which is still
                            // pushed and stored.
                            int networkType = -1;
                            switch (telephonyNetworkType) {
                                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                    networkType = 1;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                    networkType = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    networkType = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                    networkType = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    networkType = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                    networkType = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkType = 4;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_IWLAN:
                                    networkType = 6;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_GSM:
                                    networkType = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    networkType = 5;
                                    break;
                                default:
                                    break;
                            }
                            // Pushed before it is stored; this cellular branch is the only writer
                            // of networkType.
                            JsBridgeUtils.pushPropertyToJs("_network_type", networkType);
                            setNetworkType(NetworkChangeListener.this, networkType);
                        }
                    } catch (Exception ex) {
                        // Only the exception text is logged, and nothing is pushed for this
                        // change.
                        SdkCore.getInstance().getLogger().logError("SolarEngineSDK.SENetworkChangeListener", ex.toString());
                    }
                }
            });
        }

    }

    @Override
    public void onLost(Network network) {
        // A loss pushes 0, while the stored networkType keeps its last cellular value.
        service.submit(new Runnable() {
            @Override
            public void run() {
                JsBridgeUtils.pushPropertyToJs("_network_type", 0);
            }
        });
    }
}
