/*
 * The app's start, run by the README's start command (not by the plain test run): does the
 * phone's part under Robolectric. It resolves the manifest's launcher intent through the package
 * manager, launches that activity to resumed on a phone-sized screen and writes the drawn page to
 * target/app-start.png, in native graphics mode so the PNG holds real pixels.
 */
package io.github.selletra.chengyin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h873dp-440dpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        Activity a = Robolectric.buildActivity(
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        View page = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + ri.activityInfo.name + ", page drawn to target/app-start.png ("
                + page.getWidth() + "x" + page.getHeight() + ")");
    }
}
