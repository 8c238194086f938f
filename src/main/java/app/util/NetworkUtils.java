/*
 * Classifies the current connection into the integer codes listed below the imports and decides
 * whether reporting may proceed. getNetworkClass checks the permission, returns 0 with no active
 * network and 9 on Wi-Fi. Otherwise getNetworkGeneration maps the telephony type to 2, 3, 4 or 5,
 * with 1 for unknown or failing cases. isReportingAllowed combines that code with the remote 2G
 * setting. getNetworkStatus and getMobileNetworkType form a separate route through per-type
 * NetworkInfo with a shorter table; hasActiveNetwork and isWifiConnected use NetworkCapabilities
 * on Android M and later and NetworkInfo before it.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import engine.check.EventJsonBuilder;
import engine.core.SdkCore;

// 网络类型取值：0 无网络，1 未知，2 2G，3 3G，4 4G，5 5G，9 WIFI
public class NetworkUtils {

    /**
     * Without the permission the result is 1, unknown, not 0, so a missing permission never reads
     * as offline. Wi-Fi is checked before mobile, so 9 wins when both report connected. 0 comes
     * back only when neither is connected.
     */
    public static int getNetworkStatus(Context context) {
        try {
            if (!CommonUtil.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                SdkCore.getInstance().getLogger().warn("SolarEngineSDK.NetworkUtils", "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE");
                return 1;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (EventJsonBuilder.isNotNull(ni) && ni.isConnected()) {
                return 9;
            }
            ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (EventJsonBuilder.isNotNull(ni) && ni.isConnected()) {
                return getMobileNetworkType(context);
            }
        } catch (Throwable throwable) {
            SdkCore.getInstance().getLogger().error("SolarEngineSDK.NetworkUtils", throwable.toString());
            return 1;
        }
        return 0;
    }

    public static int getMobileNetworkType(Context context) {
        // This table covers fewer types than getNetworkGeneration: HSPA, 1xRTT and IWLAN give 1
        // here but 3, 2 and 4 there. An exception from getNetworkType is not caught here; when
        // called from getNetworkStatus, that method's catch turns it into 1.
        int netType = ((TelephonyManager) context.getSystemService("phone")).getNetworkType();
        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return 1;
        }
    }

    /**
     * Also returns true for a network that is still connecting, not only for a connected one.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (!CommonUtil.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            SdkCore.getInstance().getLogger().warn("SolarEngineSDK.NetworkUtils", "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE");
            return false;
        }

        //1. 验证context
        if (EventJsonBuilder.isNull(context)) {
            return false;
        }
        //2. 获取系统服务
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (EventJsonBuilder.isNull(connectivityManager)) {
            return false;
        }

        //3. 获取当前活动网络信息
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (EventJsonBuilder.isNull(networkInfo)) {
            return false;
        }
        //4. 根据连接状态得出结论
        if (networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /*返回值说明：
     *        1、 返回false：无网络，或2G网络且上报策略为0
     *        2、 其余情况（包括context为空）返回true
     */
    public static boolean isReportingAllowed(Context context) {
        // With no context the network cannot be checked, and reporting is allowed.
        if (EventJsonBuilder.isNull(context)) {
            return true;
        }

        int networkType = NetworkUtils.getNetworkClass(context);
        if (networkType == 0) {
            return false;
        }

        //上报策略
        int restrictionMode = SdkCore.getInstance().getRemoteConfig().enable2GReporting;
        // For example, on GPRS getNetworkClass gives 2, and a remote enable2GReporting of 0 holds
        // the report back. Any other setting lets it through, as do codes 1, 3, 4, 5 and 9.
        if (networkType == 2 && restrictionMode == 0) {
            return false;
        }
        return true;
    }

    /**
     * On M and later, a null manager, no active network or null capabilities all give false.
     * Otherwise the result comes from hasNetworkTransport. Before M the active NetworkInfo must be
     * connected, not merely connecting.
     */
    public static boolean hasActiveNetwork(ConnectivityManager connectivityManager) {
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        return hasNetworkTransport(networkCapabilities);
                    }
                }
            } else {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        }
        return false;
    }

    @SuppressLint("WrongConstant")
    public static boolean hasNetworkTransport(NetworkCapabilities networkCapabilities) {
        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || networkCapabilities.hasTransport(7) // TRANSPORT_TEST
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }

    public static boolean isWifiConnected(ConnectivityManager connectivityManager) {
        // Uses the same version split as hasActiveNetwork, but the manager must be non-null;
        // getNetworkClass calls it only after its own null check. Before M, a Wi-Fi network that
        // is still connecting also counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null) {
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

    }

    @SuppressLint("MissingPermission")
    public static int getNetworkGeneration(Context context, TelephonyManager telephonyManager, ConnectivityManager connectivityManager) {
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (telephonyManager != null) {
            // On R and later, getDataNetworkType is used only with READ_PHONE_STATE or carrier
            // privileges. Otherwise getNetworkType is tried, and an exception from it, such as a
            // permission failure, leaves the type UNKNOWN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && (CommonUtil.isPermissionGranted(context, "android.permission.READ_PHONE_STATE") || telephonyManager.hasCarrierPrivileges())) {
                networkType = telephonyManager.getDataNetworkType();
            } else {
                try {
                    networkType = telephonyManager.getNetworkType();
                } catch (Exception exception) {
                    SdkCore.getInstance().getLogger().logException(exception);

                }
            }
        }

        // On R and later an unknown type is final and gives 1. Before R, the active NetworkInfo
        // subtype is tried, which for a mobile network holds the same TelephonyManager type codes.
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return 1;
            }
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    networkType = networkInfo.getSubtype();
                }
            }
        }
        // For example, HSPAP gives 3, LTE and its carrier-aggregation code give 4, and IWLAN also
        // counts as 4.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:        // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA:        // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:        // ~25 kbps
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:      // ~ 400-1000 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_A:      // ~ 600-1400 kbps
            case TelephonyManager.NETWORK_TYPE_HSDPA:       // ~ 2-14 Mbps
            case TelephonyManager.NETWORK_TYPE_HSUPA:       // ~ 1-23 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPA:        // ~ 700-1700 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_B:      // ~ 5 Mbps
            case TelephonyManager.NETWORK_TYPE_EHRPD:       // ~ 1-2 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPAP:       // ~ 10-20 Mbps
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:         // ~ 10+ Mbps
            // Value 19 is a literal for a constant the SDK hides.
            case 19: // NETWORK_TYPE_LTE_CA
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return 1;
        }
    }

    public static int getNetworkClass(Context context) {
        // Starts at 1, so a missing permission or any exception reports unknown.
        int networkType = 1;
        try {
            if (!CommonUtil.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                SdkCore.getInstance().getLogger().warn("SolarEngineSDK.NetworkUtils", "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE");
                return networkType;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                //没有激活的网络
                if (!hasActiveNetwork(connectivityManager)) {
                    return 0;
                }
                //WIFI 网络
                if (isWifiConnected(connectivityManager)) {
                    return 9;
                }
            }
            // Reached only with an active non-Wi-Fi network, or when no ConnectivityManager was
            // available at all.
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            //获取移动网络通信质量
            networkType = getNetworkGeneration(context, telephonyManager, connectivityManager);
            return networkType;
        } catch (Exception e) {
        }
        // Any exception in the lookup is dropped and ends here as 1.
        return 1;
    }
}
