/*
 * Opens StyleActivity through the launcher intent under Robolectric and drives it by tapping views
 * found by their text. Each test then checks the preferences Fx stores, the caption and tile
 * colors repainted from them, and the services and activities started. open fills the page and
 * activity fields that the test bodies read. setUp clears preferences first, so each test starts
 * with master off and no style stored, and tearDown frees Fx. The curve test hands off to
 * EqActivity and back, and the provider test calls the status provider without opening the page.
 */
package io.github.selletra.chengyin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

/** The main page as the launcher opens it, its style tiles, the custom curve page and the provider. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    Application app;
    ActivityController<StyleActivity> page;
    StyleActivity a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Fx.prefs(app).edit().clear().commit();
    }

    @After
    public void tearDown() {
        Fx.release();
    }

    /** Opens the page as the launcher does: the launcher intent resolved by the package manager. */
    void open() throws Exception {
        // get(0) throws unless the manifest declares a launcher activity in this package; the
        // resolved name goes into the intent, but the activity built is always StyleActivity.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(i, 0).get(0);
        i.setClassName(app, ri.activityInfo.name);
        page = Robolectric.buildActivity(StyleActivity.class, i).setup();
        a = page.get();
    }

    /**
     * Depth-first search for the first TextView whose text contains the string, or null when none
     * does.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = find(((ViewGroup) v).getChildAt(k), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps the nearest view at or above the one showing `text` that takes clicks. */
    static void tap(View root, String text) {
        // Needs the text to be present and the view or an ancestor to take clicks; otherwise the
        // climb walks off the view tree.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    int titleInk(int tile) {
        // A tile's first child is a row whose second child is the title TextView; this returns
        // that title's current color.
        return ((TextView) ((LinearLayout) a.tiles.get(tile).getChildAt(0)).getChildAt(1)).getCurrentTextColor();
    }

    @Test
    public void launcherOpensPageWithEngineCardsAndCaption() throws Exception {
        open();
        assertNotNull(find(a.content, "澄音 HD"));
        assertNotNull(find(a.content, "原声直通"));
        // With preferences cleared master is off, so the caption ends with the unprocessed
        // wording.
        assertEquals("当前输出 · 扬声器 · 未处理", a.engCaption.getText().toString());
        // One tile per index from 0 through Style.CUSTOM, with the custom curve at the last index.
        assertEquals(Style.CUSTOM + 1, a.tiles.size());
        // Opening the page takes Fx's lock and starts LockService.
        assertTrue(Fx.locked(app));
        assertEquals(LockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void engineCardSwitchesMasterAndRepaints() throws Exception {
        open();
        tap(a.content, "澄音 HD");
        // Tapping the HD card sets master; with no style stored the caption names 本真 and the page
        // reports the optimisation on.
        assertTrue(Fx.prefs(app).getBoolean("master", false));
        assertEquals("当前输出 · 扬声器 · 本真", a.engCaption.getText().toString());
        assertNotNull(find(a.root, "全局听感优化 · 已开启"));
        tap(a.content, "原声直通");
        assertFalse(Fx.prefs(app).getBoolean("master", true));
        assertTrue(a.engCaption.getText().toString().endsWith("未处理"));
    }

    @Test
    public void tuneOpensToolboxBackClosesItThenFinishes() throws Exception {
        open();
        ViewGroup bar = (ViewGroup) ((ViewGroup) a.content).getChildAt(0);
        // Child 0 of the top bar is the back chevron, and child 1 opens the toolbox sheet.
        bar.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, a.sheet.getVisibility());
        a.onBackPressed();
        // Runs a second of posted main-looper work so the sheet's closing finishes before its
        // visibility is read; the first back only closes the sheet, the second finishes the page.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, a.sheet.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backChevronFinishes() throws Exception {
        open();
        ((ViewGroup) ((ViewGroup) a.content).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void qqRowWithoutAppCopiesNumber() throws Exception {
        open();
        // With activity checking on, a start that nothing resolves throws, which takes the no-QQ
        // path: the number is copied and a toast says so.
        shadowOf(app).checkActivities(true);
        tap(a.content, "作者 QQ");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456789", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("未检测到 QQ，号码已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void presetTileAppliesPresetAndTurnsMasterOn() throws Exception {
        open();
        // Drops the service started by open, so the check below sees only the one the tile click
        // starts.
        shadowOf(app).clearStartedServices();
        a.tiles.get(3).performClick();
        // Tile 3 writes its preset (style 3, bass 650, band 0 at 500) and switches master on.
        assertEquals(3, Fx.prefs(app).getInt("speaker_style", -1));
        assertEquals(650, Fx.prefs(app).getInt("speaker_bass", 0));
        assertEquals(500, Fx.prefs(app).getInt("speaker_eq0", 0));
        assertTrue(Fx.prefs(app).getBoolean("master", false));
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNotNull(find(a.root, "全局听感优化 · 已开启"));
        // Only the selected tile's title takes SEL_INK; the others keep INK.
        assertEquals(a.SEL_INK, titleInk(3));
        assertEquals(a.INK, titleInk(0));
        assertEquals("当前输出 · 扬声器 · 深潜", a.engCaption.getText().toString());
    }

    @Test
    public void customCurveStoresBandAndPageShowsIt() throws Exception {
        // Master on beforehand, so the caption names the style once the curve is saved.
        Fx.prefs(app).edit().putBoolean("master", true).commit();
        open();
        a.tiles.get(Style.CUSTOM).performClick();
        Intent eq = shadowOf(a).getNextStartedActivity();
        assertEquals(EqActivity.class.getName(), eq.getComponent().getClassName());
        // Opening the curve page does not select the custom style by itself.
        assertFalse(Fx.prefs(app).contains("speaker_style"));

        page.pause();
        ActivityController<EqActivity> ec = Robolectric.buildActivity(EqActivity.class, eq).setup();
        Widgets.Slider s = sliders(ec.get().getWindow().getDecorView())[1];
        // At least five sliders, or one per band when Fx reports more.
        assertEquals(Math.max(Fx.bandCount, 5), sliders(ec.get().getWindow().getDecorView()).length);
        // Drag band 1 to the right end: +12 dB.
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.getWidth() / 2f, 5, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, s.getWidth(), 5, 0));
        // Dragging from the middle to the right end stores 1200 for +12 dB, so bands are kept in
        // hundredths of a dB, and moving a band selects the custom style.
        assertEquals(1200, Fx.prefs(app).getInt("speaker_eq1", 0));
        assertEquals(Style.CUSTOM, Fx.prefs(app).getInt("speaker_style", -1));
        ec.pause().stop().destroy();

        // Back on the page, resume repaints from preferences: the custom tile is selected and the
        // caption names the curve.
        page.resume();
        assertEquals(a.SEL_INK, titleInk(Style.CUSTOM));
        assertTrue(a.engCaption.getText().toString().endsWith("专属曲线"));
    }

    /**
     * Collects every Slider depth-first, growing the array by each subtree's result; a Slider's
     * own children are not searched.
     */
    static Widgets.Slider[] sliders(View v) {
        if (v instanceof Widgets.Slider) return new Widgets.Slider[]{(Widgets.Slider) v};
        Widgets.Slider[] all = {};
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                Widgets.Slider[] more = sliders(((ViewGroup) v).getChildAt(k));
                all = Arrays.copyOf(all, all.length + more.length);
                System.arraycopy(more, 0, all, all.length - more.length, more.length);
            }
        return all;
    }

    @Test
    public void linkRowOpensSystemSoundSettingsElseToasts() throws Exception {
        open();
        tap(a.content, "系统音质音效");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("com.miui.misound.HeadsetSettingsActivity", i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("chengyin_orig", false));

        // Second tap with activity checking on: nothing resolves the misound page under
        // Robolectric, so the start fails and the page shows a toast instead.
        shadowOf(app).checkActivities(true);
        tap(a.content, "系统音质音效");
        assertEquals("没有找到系统音质音效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusProviderReportsStateAndServesBackground() throws Exception {
        Fx.prefs(app).edit().putBoolean("master", true).putInt("speaker_style", 2)
                .putBoolean("speaker_sur", true).putLong("bg_ver", 42).putInt("bg_card_alpha2", 30).commit();
        Uri uri = Uri.parse("content://io.github.selletra.chengyin.status");
        Bundle b = app.getContentResolver().call(uri, "status", null, null);
        assertTrue(b.getBoolean("on"));
        assertEquals("影院", b.getString("style"));
        assertEquals("扬声器", b.getString("cat"));
        assertTrue(b.getBoolean("sur"));
        assertFalse(b.getBoolean("bg"));
        // bgv and bga echo bg_ver and bg_card_alpha2 unchanged.
        assertEquals(42, b.getLong("bgv"));
        assertEquals(30, b.getInt("bga"));

        try (ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(
                Uri.withAppendedPath(uri, "bg"), "r");
             InputStream in = new FileInputStream(pfd.getFileDescriptor());
             InputStream raw = app.getResources().openRawResource(R.raw.bg_default)) {
            // The bg path serves bytes identical to the bundled R.raw.bg_default; any other path
            // fails with FileNotFoundException.
            assertArrayEquals(raw.readAllBytes(), in.readAllBytes());
        }
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver()
                .openFileDescriptor(Uri.withAppendedPath(uri, "other"), "r"));
    }
}
