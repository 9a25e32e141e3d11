/*
 * Stand-in for the Xposed framework's XposedHelpers: finds a method declared by a class (given as a
 * class or by name through a class loader) with the given parameter types, which come as classes or
 * class names, and hooks it with the callback that ends the list.
 */
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {}

    public static void findAndHookMethod(Class<?> clazz, String methodName,
                                         Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        if (n < 0 || !(parameterTypesAndCallback[n] instanceof XC_MethodHook))
            throw new IllegalArgumentException("no callback defined");
        Class<?>[] types = new Class<?>[n];
        try {
            for (int i = 0; i < n; i++) {
                Object t = parameterTypesAndCallback[i];
                types[i] = t instanceof Class ? (Class<?>) t
                        : Class.forName((String) t, false, clazz.getClassLoader());
            }
            Method m = clazz.getDeclaredMethod(methodName, types);
            XposedBridge.hookMethod(m, (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types));
        }
    }

    public static void findAndHookMethod(String className, ClassLoader classLoader,
                                         String methodName, Object... parameterTypesAndCallback) {
        try {
            findAndHookMethod(Class.forName(className, false, classLoader), methodName,
                    parameterTypesAndCallback);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
    }
}
