/*
 * The module's start: `mvn -B test -Dtest=ModuleStart` (the name is outside surefire's default
 * includes, so the plain test run skips it). It does the Xposed framework's part and no more: reads
 * assets/xposed_init, creates the class named there and calls handleLoadPackage for each package of
 * the manifest's xposedscope array. Then it opens the Settings stand-in and saves the drawn page as
 * target/module-settings.png, and opens misound's HeadsetSettingsActivity and prints where that led.
 */
package io.github.selletra.chengyin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.settings.MiuiSettings;
import com.miui.misound.HeadsetSettingsActivity;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h873dp-440dpi")
public class ModuleStart {
    @Test
    public void start() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        int scope = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getInt("xposedscope");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                IXposedHookLoadPackage module = (IXposedHookLoadPackage)
                        Class.forName(line.trim()).getDeclaredConstructor().newInstance();
                for (String pkg : app.getResources().getStringArray(scope)) {
                    XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
                    p.packageName = pkg;
                    p.classLoader = ModuleStart.class.getClassLoader();
                    System.out.println("handleLoadPackage " + pkg + " -> " + line.trim());
                    module.handleLoadPackage(p);
                }
            }
        }

        MiuiSettings s = Robolectric.buildActivity(MiuiSettings.class).setup().get();
        View root = s.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/module-settings.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settings drawn: target/module-settings.png (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");

        Activity m = Robolectric.buildActivity(HeadsetSettingsActivity.class, new Intent()).create().get();
        Intent next = shadowOf(m).getNextStartedActivity();
        System.out.println("HeadsetSettingsActivity led to "
                + (next == null ? "nothing" : next.getComponent().flattenToShortString()
                        + " from_misound=" + next.getBooleanExtra("from_misound", false))
                + ", finished=" + m.isFinishing());
    }
}
