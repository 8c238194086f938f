/*
 * Fetches the oaid through an optional plugin loaded by reflection, using a bounded number of
 * blocking attempts. loadOaid runs the retry loop, and each attempt calls requestOaid. requestOaid
 * builds a dynamic Proxy for the plugin's callback interface, and loadOaid waits on a
 * CountDownLatch that the proxy releases on success or failure. A successful value is pushed to
 * the JS bridge, saved through KeyValueManager and copied into SdkCore's ExtendedProperties. The
 * static fetched flag then ends the loop and stops later calls.
 */
package engine.check;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.JsBridgeUtils;
import app.util.RecordLogHelper;
import app.util.ReflectUtils;
import engine.core.SdkCore;
import engine.model.ExtendedProperties;
import engine.model.RemoteConfig;

public class OaidLoader {

    //是否已获取oaid
    public static volatile boolean fetched;

    public static boolean setFetched(boolean fetched) {
        OaidLoader.fetched = fetched;
        return fetched;
    }

    public static void loadOaid(final Context context) {
        RemoteConfig remoteConfig = SdkCore.getInstance().getRemoteConfig();
        // oaidTimeout is treated as seconds: a non-positive value becomes 3, and multiplying by
        // 1000 gives milliseconds.
        long timeout = remoteConfig.oaidTimeout;
        if (timeout <= 0) {
            timeout = 3;
        }
        timeout *= 1000;
        int maxAttempts = remoteConfig.oaidRetryTimes;
        // The number of attempts falls back to 3 when not positive.
        if (maxAttempts <= 0) {
            maxAttempts = 3;
        }
        for (int i = 1; i <= maxAttempts; i++) {
            // Checked only before each attempt. A callback that arrives after its wait timed out
            // still sets fetched, and so skips the remaining attempts.
            if (fetched){
                break;//oaid已获取，不再下次尝试获取
            }
            final CountDownLatch latch = new CountDownLatch(1);
            try {
                requestOaid(context, latch, i);
                // Waits grow with the attempt number: with defaults they are 3000, 6000 and then
                // 9000 ms, up to 18 s in total if no callback ever arrives. An interrupt lands in
                // the catch, is logged, and the loop moves on to the next attempt.
                latch.await(i * timeout, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
                SdkCore.getInstance().getLogger().logThrowable(e);
            }
        }
    }

    /**
     * 请求oaid
     */
    public static void requestOaid(final Context context, final CountDownLatch latch, final int retryCount) {
        try {
            final Class<?> managerClass = ReflectUtils.loadClass("com.reyun.plugin.oaid.GetOaidManager");
            Class<?> callbackClass = ReflectUtils.loadClass("com.reyun.plugin.oaid.OaidResultCallback");
            // Only managerClass is checked here; if the callback interface fails to load while the
            // manager loads, getDeclaredMethod throws and that exception is logged below.
            if (EventJsonBuilder.isNull(managerClass) || EventJsonBuilder.isNull(context)) {
                // Returning here never counts the latch down, so when the plugin is absent each
                // attempt waits out its full timeout.
                return;
            }
            final Method getInstance = managerClass.getDeclaredMethod("getInstance");
            final Method doGetOaid = managerClass.getDeclaredMethod("doGetOaid", Context.class, callbackClass);
            // Taken before the request is issued, so the stored duration covers the plugin's whole
            // round trip.
            final long currTimestamp = SystemClock.elapsedRealtime();
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class[]{callbackClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Calls with no arguments, including Object methods such as toString, and any
                    // method other than the two callbacks fall through to return null.
                    if (EventJsonBuilder.isNull(method) || EventJsonBuilder.isNull(args)) {
                        return null;
                    }

                    String methodName = method.getName();
                    if ("doGetSuccess".equals(methodName)) {
                        try {
                            Object obj = args[0];
                            String oaid = (String) obj.getClass().getMethod("getOaid").invoke(obj);
                            if (!TextUtils.isEmpty(oaid)) {
                                JsBridgeUtils.pushKeyValueToJs("_oaid", oaid);
                                ExtendedProperties extProperty = SdkCore.getInstance().getExtendedProperties();
                                KeyValueManager.getInstance().putString("oaid", oaid);
                                KeyValueManager.getInstance().putString("oaid_limit_solarengine_state", "close");
                                if (EventJsonBuilder.isNotNull(extProperty)) {
                                    extProperty.setOaidLimitState("close");
                                    extProperty.setOaid(oaid);
                                    extProperty.setOaidDuration(SystemClock.elapsedRealtime() - currTimestamp);
                                    extProperty.setOaidRetryTimes(retryCount);
                                }
                            }
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                            SdkCore.getInstance().getLogger().logException(e);
                        }
                        // Runs even when the oaid read was empty or reflection failed, so any
                        // success callback ends the retries.
                        setFetched(true);
                        if (EventJsonBuilder.isNotNull(latch)) {
                            latch.countDown();
                        }
                    } else if ("doGetFailed".equals(methodName)) {
                        // A failure releases the latch without setting fetched, so loadOaid goes
                        // straight on to the next attempt.
                        SdkCore.getInstance().getLogger().logMessage("SolarEngineSDK.OaidPluginUtil", "get oaid failed ,failed reason:" + args[0]);
                        RecordLogHelper.recordEvent(20022, "get oaid failed ,failed reason:" + args[0], null, "SolarEngineSDK.OaidPluginUtil", "getOaid()", 0);
                        if (EventJsonBuilder.isNotNull(latch)) {
                            latch.countDown();
                        }
                    }
                    return null;
                }
            });
            // getInstance is static, hence the null receiver; the plugin reports back only through
            // the proxy callback.
            doGetOaid.invoke(getInstance.invoke(null), context, callback);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
    }

    public static boolean isOaidPluginPresent() {
        Class<?> managerClass = ReflectUtils.loadClass("com.reyun.plugin.oaid.GetOaidManager");
        return EventJsonBuilder.isNotNull(managerClass);
    }
}
