/*
 * Stand-in for the Xposed framework's XposedBridge. hookMethod records the hook; invokeHooked is the
 * framework's own side, which the stand-ins of the hooked apps call for each hooked method: it runs
 * the recorded before-hooks, then the original, then the after-hooks, as the framework does on a
 * phone. A hook that throws is logged and the call goes on.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() {}

    /** The body of a hooked method, called with the arguments as the before-hooks left them. */
    public interface Original {
        Object call(Object[] args) throws Throwable;
    }

    public static void log(String text) {
        System.out.println("Xposed: " + text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        hooks.computeIfAbsent(method, m -> new ArrayList<>()).add(callback);
    }

    public static Object invokeHooked(Member method, Object thisObject, Object[] args, Original original) {
        List<XC_MethodHook> list = new ArrayList<>(hooks.getOrDefault(method, new ArrayList<>()));
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook h : list) {
            try { h.beforeHookedMethod(param); } catch (Throwable t) { log("before hook " + t); }
        }
        Object result;
        try {
            result = original.call(param.args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        for (XC_MethodHook h : list) {
            try { h.afterHookedMethod(param); } catch (Throwable t) { log("after hook " + t); }
        }
        return result;
    }
}
