/*
 * Stand-in for the Xposed framework's XC_LoadPackage: only the parameter that the framework hands
 * to handleLoadPackage, with the package being loaded and its class loader.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
