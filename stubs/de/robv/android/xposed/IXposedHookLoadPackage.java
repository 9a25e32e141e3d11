/*
 * Stand-in for the Xposed framework's IXposedHookLoadPackage (de.robv.android.xposed:api is served
 * by no registry reachable here). The framework creates the class named in assets/xposed_init and
 * calls this once in each package of the module's scope.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
