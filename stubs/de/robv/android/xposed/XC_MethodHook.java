/*
 * Stand-in for the Xposed framework's XC_MethodHook: the callback run before and after a hooked
 * method, and the parameter that carries the call (receiver, arguments, per-call extras).
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private final Map<String, Object> extras = new HashMap<>();

        public Object getObjectExtra(String key) { return extras.get(key); }

        public void setObjectExtra(String key, Object o) { extras.put(key, o); }
    }
}
