/*
 * Invokes methods by name through reflection. The instance and static helpers both delegate to
 * invokeMethodOn, which looks up the method and invokes it, letting reflection exceptions
 * propagate to the caller.
 */
package app.util;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvoker {
    public static Object invokeMethod(Object instance, String methodName, Class[] paramTypes,
                                      Object... params) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        return invokeMethodOn(instance.getClass(), methodName, instance, paramTypes, params);
    }

    public static Object invokeMethodOn(Class theClass, String methodName, Object instance,
                                        Class[] paramTypes, Object... params) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Class.getMethod finds only public methods, including inherited ones, and its parameter
        // types must match exactly.
        Method method = theClass.getMethod(methodName, paramTypes);
        if (method == null) {
            return null;
        }
        return method.invoke(instance, params);
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] paramTypes,
                                            Object... params) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> theClass = Class.forName(className);
        // Passing a null receiver works for static methods only; Method.invoke ignores the
        // instance for them.
        return invokeMethodOn(theClass, methodName, null, paramTypes, params);
    }

    /**
     * Calls Google Play services' AdvertisingIdClient by name, so the library is not needed at
     * compile time. If the library is absent at runtime, this throws ClassNotFoundException.
     */
    public static Object getAdvertisingIdInfo(Context context) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                "getAdvertisingIdInfo", new Class[]{Context.class}, context);
    }
}
