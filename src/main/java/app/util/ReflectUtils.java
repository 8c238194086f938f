/*
 * Looks up classes, fields and methods by name through reflection. The helpers return null on any
 * failure instead of throwing. Class lookups share a 64-entry LRU cache of loaded classes and a
 * set of names known to be missing, so repeated probes for an absent library skip Class.forName.
 */
package app.util;

import android.annotation.SuppressLint;
import android.util.LruCache;

import engine.core.SdkCore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class ReflectUtils {
    @SuppressLint("NewApi")
    public static final LruCache<String, Class<?>> classCache = new LruCache<>(64);
    /**
     * A name added here is never retried by the cached lookups, and nothing in this class removes
     * names from the set.
     */
    public static final Set<String> missingClassNames = new HashSet<>();

    /**
     * Each argument's runtime class is used as the parameter type, so a non-null argument is
     * required and the method must declare those exact types. For example, an Integer argument
     * will not match an int parameter, and the result is null.
     */
    public static <T> T invokeMethod(Object target, String methodName, Object... parameters) {
        Class<?>[] parameterTypes = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            parameterTypes[i] = parameters[i].getClass();
        }
        Method method = findMethod(target.getClass(), methodName, parameterTypes);
        if (method == null) {
            return null;
        }
        try {
            // Any exception thrown by the call is swallowed, so null means either failure or a
            // method that returned null.
            return (T) method.invoke(target, parameters);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Reads the field of target; pass a null target for a static field.
     */
    public static <T> T getFieldValue(Class<?> cls, Object target, String... fieldNames) {
        Field field = findField(cls, fieldNames);
        if (field == null) {
            return null;
        }
        try {
            return (T) field.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T getFieldValueByClassNames(String[] classNames, Object target, String... fieldNames) {
        Class<?> firstClass = loadFirstClass(classNames);
        if (firstClass != null) {
            return getFieldValue(firstClass, target, fieldNames);
        }
        return null;
    }

    /**
     * Tries the names in order against fields declared on cls itself, not on its superclasses. The
     * first name found wins, and the field is made accessible before it is returned.
     */
    public static Field findField(Class<?> cls, String... fieldNames) {
        try {
            if (fieldNames != null) {
                if (fieldNames.length != 0) {
                    int i = 0;
                    Field declaredField = null;
                    while (true) {
                        if (i >= fieldNames.length) {
                            break;
                        }
                        try {
                            declaredField = cls.getDeclaredField(fieldNames[i]);
                        } catch (NoSuchFieldException e) {
                            declaredField = null;
                        }
                        if (declaredField != null) {
                            break;
                        }
                        i++;
                    }
                    if (declaredField == null) {
                        return null;
                    }
                    declaredField.setAccessible(true);
                    return declaredField;
                }
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Unlike loadFirstClass, this marks a name missing only on ClassNotFoundException. Other
     * throwables return null and the class is tried again on the next call.
     */
    public static Class<?> getCachedClass(String className) {
        try {
            Class<?> cached = classCache.get(className);
            if (cached == null && !missingClassNames.contains(className)) {
                cached = Class.forName(className);
                classCache.put(className, cached);
            }

            return cached;
        } catch (ClassNotFoundException e) {
            missingClassNames.add(className);
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Does not use the caches. Every failure logs the same info message and returns null.
     */
    public static Class<?> loadClass(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().info("SolarEngineSDK.ReflectUtil", "Not supporting obtaining oaid！");
        }
        return clazz;
    }

    /**
     * Returns the first name that loads, so the names should be listed in order of preference. For
     * example, with ["a.B", "c.D"] and a.B absent, a.B is recorded as missing and c.D is returned.
     */
    public static Class<?> loadFirstClass(String[] classNames) {
        Class<?> cls = null;
        if (classNames == null || classNames.length == 0) {
            return null;
        }
        for (int i = 0; i < classNames.length; i++) {
            try {
                cls = classCache.get(classNames[i]);
                if (cls == null && !missingClassNames.contains(classNames[i])) {
                    cls = Class.forName(classNames[i]);
                    classCache.put(classNames[i], cls);
                }
            } catch (Throwable e) {
                missingClassNames.add(classNames[i]);
                cls = null;
            }
            if (cls != null) {
                break;
            }
        }

        return cls;
    }

    /**
     * Only public methods, including inherited ones, are found. A lookup that finds no method
     * gives null.
     */
    public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        try {
            return cls.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Returns true as soon as obj is an instance of one listed class. A null obj, or names that
     * fail to load, leave the result false.
     */
    public static boolean isInstanceOfAny(Object obj, String... classNames) {
        boolean isInstance = false;
        if (classNames == null || classNames.length == 0) {
            return false;
        }
        String[] names = classNames;
        int length = names.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            String className = names[i];
            try {
                Class<?> cls = classCache.get(className);
                if (cls == null && !missingClassNames.contains(className)) {
                    cls = Class.forName(className);
                    classCache.put(className, cls);
                }
                if (cls != null) {
                    isInstance = cls.isInstance(obj);
                }
            } catch (Throwable e) {
                missingClassNames.add(className);
            }
            if (isInstance) {
                break;
            }
            i++;
        }
        return isInstance;
    }
}
