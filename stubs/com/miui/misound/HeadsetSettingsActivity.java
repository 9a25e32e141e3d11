/*
 * Stand-in for misound's headset sound settings page, com.miui.misound.HeadsetSettingsActivity,
 * written from the chengyin module's calls: only onCreate. The module hooks Activity.onCreate
 * itself, so the call goes through XposedBridge.invokeHooked with that Method; the original is
 * Activity.onCreate, reached through super (not this override again), then a plain content view.
 */
package com.miui.misound;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;

public class HeadsetSettingsActivity extends Activity {
    static final Method ON_CREATE;
    static {
        try { ON_CREATE = Activity.class.getDeclaredMethod("onCreate", Bundle.class); }
        catch (NoSuchMethodException e) { throw new ExceptionInInitializerError(e); }
    }

    @Override
    protected void onCreate(Bundle saved) {
        XposedBridge.invokeHooked(ON_CREATE, this, new Object[]{saved}, a -> {
            super.onCreate((Bundle) a[0]);
            TextView t = new TextView(this);
            t.setText("耳机音效");
            setContentView(t);
            return null;
        });
    }
}
