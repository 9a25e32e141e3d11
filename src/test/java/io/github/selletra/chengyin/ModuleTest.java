/*
 * Drives XHook's load-package entry point under Robolectric and checks what its hooks do to two
 * hooked apps. The misound headset page is sent to StyleActivity unless its intent carries
 * XHook.EXTRA_ORIG. The MiuiSettings page gains a sound card and a device card after its WLAN row.
 * load makes handleLoadPackage record hooks in XposedBridge's static map, and the apps' methods
 * then run those hooks through invokeHooked. Because that map, XHook.lastCard and Fx's preferences
 * outlive a single test, reset empties them first and release frees Fx afterward.
 */
package io.github.selletra.chengyin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceActivity.Header;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.settings.MiuiSettings;
import com.miui.misound.HeadsetSettingsActivity;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        // The hook map is static, so without clearing it an earlier test's hooks would also run
        // around this test's calls and could add cards twice.
        hooks().clear();
        XHook.lastCard = null;
        Fx.prefs(app).edit().clear().commit();
    }

    @After
    public void release() { Fx.release(); }

    /**
     * Reads the private static map by reflection, with get(null) because the field is static;
     * clear() on the result empties the live map.
     */
    static Map<?, ?> hooks() throws Exception {
        Field f = XposedBridge.class.getDeclaredField("hooks");
        f.setAccessible(true);
        return (Map<?, ?>) f.get(null);
    }

    /**
     * Calls handleLoadPackage as the framework would for one package, with this class's loader so
     * the hooked classes resolve on the test classpath.
     */
    static void load(String pkg) {
        XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
        p.packageName = pkg;
        p.classLoader = ModuleTest.class.getClassLoader();
        new XHook().handleLoadPackage(p);
    }

    /**
     * Depth-first join of every TextView's text, each followed by a newline; views that are
     * neither text nor groups add nothing.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Finds the view tagged XHook.DEV_TAG in the row or the row itself, or null when the row has
     * no card.
     */
    static View card(View row) { return ((ViewGroup) row).findViewWithTag(XHook.DEV_TAG); }

    @Test
    public void misoundPageGoesToStyleActivity() throws Exception {
        load("com.example.other");
        // A package outside the module's targets must record no hooks.
        assertTrue(hooks().isEmpty());

        load(XHook.MISOUND);
        Activity a = Robolectric.buildActivity(HeadsetSettingsActivity.class, new Intent()).create().get();
        // Without the extra, the hooked onCreate starts StyleActivity flagged from_misound and
        // finishes the headset page.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(XHook.PKG + ".StyleActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_misound", false));
        assertTrue(a.isFinishing());

        Activity orig = Robolectric.buildActivity(HeadsetSettingsActivity.class,
                new Intent().putExtra(XHook.EXTRA_ORIG, true)).setup().get();
        // With EXTRA_ORIG set, the original onCreate runs untouched: nothing starts and the page
        // shows its own text.
        assertNull(shadowOf(orig).getNextStartedActivity());
        assertFalse(orig.isFinishing());
        assertEquals("耳机音效", text(orig.findViewById(android.R.id.content)).trim());
    }

    @Test
    public void settingsGainsCards() throws Exception {
        load("com.android.settings");
        ActivityController<MiuiSettings> c = Robolectric.buildActivity(MiuiSettings.class).setup();
        MiuiSettings s = c.get();
        List<Header> h = new ArrayList<>();
        // Running the hooked update twice on one list proves the cards are not added again; both
        // land after WLAN and ahead of the plain rows.
        s.updateHeaderList(h);
        s.updateHeaderList(h);
        List<String> titles = new ArrayList<>();
        for (Header x : h) titles.add(String.valueOf(x.title));
        assertEquals(List.of("WLAN", "chengyin", XHook.deviceName(), "蓝牙", "显示", "声音"), titles);
        assertEquals(XHook.CARD_ID, h.get(1).id);
        assertEquals(XHook.DEV_ID, h.get(2).id);
        assertEquals(XHook.openIntent().getComponent(), h.get(1).intent.getComponent());

        // Rows as onCreate bound them: sound card at 1, device card at 2, plain rows elsewhere.
        View sound = s.mList.getChildAt(1), dev = s.mList.getChildAt(2), wlan = s.mList.getChildAt(0);
        assertTrue(card(sound) instanceof XHook.SoundCard);
        assertTrue(card(dev) instanceof XHook.DeviceCard);
        assertNull(card(wlan));
        assertTrue(text(card(sound)).contains("已关闭"));

        // The sound card follows the provider: master on, style 影院.
        Style.apply(app, 2);
        // A new holder around the same row view, so the rebind has to update the card already in
        // that row.
        MiuiSettings.HeaderViewHolder vh = new MiuiSettings.HeaderViewHolder(sound);
        s.mAdapter.onBindViewHolder(vh, 1);
        String t = text(card(sound));
        assertTrue(t, t.contains(Style.name(2)) && t.contains("澄音模式") && t.contains("3D 环绕"));
        // One tagged child after the rebind: the card is refreshed in place, not appended.
        assertEquals(1, count(sound));

        // The decorated row bound to a plain header gives its own children back.
        s.mAdapter.onBindViewHolder(vh, 3);
        // Position 3 of the adapter's list is 蓝牙, because the hook put the cards at 1 and 2;
        // binding it must drop the card and show the row's own children again.
        assertNull(card(sound));
        ViewGroup row = (ViewGroup) sound;
        for (int i = 0; i < row.getChildCount(); i++) assertEquals(View.VISIBLE, row.getChildAt(i).getVisibility());
        assertEquals("蓝牙", ((TextView) sound.findViewById(android.R.id.title)).getText().toString());

        // Back to the sound entry, then onResume after a master change rebuilds its card.
        s.mAdapter.onBindViewHolder(vh, 1);
        assertTrue(text(card(sound)).contains("澄音模式"));
        Fx.prefs(app).edit().putBoolean("master", false).commit();
        // onResume goes through the hook, which reads the master change from preferences and
        // rebuilds the card without adding a second one.
        c.pause().resume();
        t = text(card(sound));
        assertTrue(t, t.contains(Style.name(2)) && t.contains("已关闭"));
        assertEquals(1, count(sound));
    }

    @Test
    public void bgWrapKeepsTheInnerCallback() {
        // A list item and a translucent container: both get an AlphaWrap, and the wrapped
        // drawable must still report to it, or ripples and animations stop reaching the view.
        FrameLayout item = new FrameLayout(app), box = new FrameLayout(app), root = new FrameLayout(app);
        ColorDrawable a = new ColorDrawable(0xFF336699), b = new ColorDrawable(0x80336699);
        item.setBackground(a);
        box.setBackground(b);
        root.addView(box);
        // item is passed with true and root with false, and the pass over root reaches its child
        // box.
        Bg.pass(item, true);
        Bg.pass(root, false);
        assertTrue(box.getBackground() instanceof Bg.AlphaWrap);
        assertSame(item.getBackground(), a.getCallback());
        assertSame(box.getBackground(), b.getCallback());
    }

    /**
     * Counts only the row's direct children tagged DEV_TAG.
     */
    static int count(View row) {
        int n = 0;
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
            if (XHook.DEV_TAG.equals(((ViewGroup) row).getChildAt(i).getTag())) n++;
        return n;
    }
}
