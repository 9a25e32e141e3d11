/*
 * Paints a background image behind an Activity and makes card and list backgrounds see-through so
 * the image shows. apply asks a content provider for a status bundle, decodes a downsampled bitmap
 * from it, installs it as the window background through Cover, and then walks the view tree with
 * pass. pass clears, wraps or updates opaque backgrounds. For lists it also hooks each
 * item-decoration class through XposedBridge so decorations draw inside a translucent layer. The
 * static cardAlpha, cache and cacheVer are written by apply and read later by pass, AlphaWrap and
 * the hooks. The file helpers at the end pick, save or reset the image file in the app's private
 * directory.
 */
package io.github.selletra.chengyin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 背景图 + 卡片透明.
 *
 *  - 把背景图设为 window 背景（最底层）。
 *  - 不透明的卡片背景包一层 AlphaWrap，按 cardAlpha 整体压透明度绘制。
 *  - 列表的 ItemDecoration 绘制前后用 Canvas.saveLayerAlpha 压透明度。
 */
public final class Bg {

    public static final String KEY_ON = "bg_on";
    public static final String KEY_VER = "bg_ver";
    public static final String KEY_ALPHA = "bg_card_alpha2";

    /**
     * A percentage (0–100), not a 0–255 value; apply uses it when the bundle has no "bga" entry.
     */
    static final int DEF_ALPHA = 0;                       // 默认完全透明

    /**
     * Marks a decor view whose layout and scroll listeners are already registered, so repeated
     * apply calls do not stack listeners.
     */
    static final int TAG_HOOKED = 2138836514;
    static final int TAG_DONE = 2138836513;

    /**
     * Card alpha on the 0–255 scale, derived in apply; pass, AlphaWrap.setAlphaLevel and the
     * decoration hooks read it at use time, so a later apply changes all of them.
     */
    static int cardAlpha;
    /**
     * Provider version of the cached bitmap; the cache is reused across activities in the process
     * until the provider reports a different "bgv".
     */
    static long cacheVer = -1L;
    static Bitmap cache;

    /** 已 hook 过的 ItemDecoration 类 */
    static final Set<Class<?>> hookedDecor = new HashSet<>();

    private Bg() {}

    static void apply(Activity a, String authority) {
        try {
            Bundle r = a.getContentResolver().call(
                    Uri.parse("content://" + authority), "status", null, null);
            // When the feature is off or the provider gives nothing, the window is left untouched.
            if (r == null || !r.getBoolean("bg")) return;
            long ver = r.getLong("bgv");
            // Clamped percent to alpha, e.g. 40 → round(40·255/100) = 102; 150 clamps to 100 →
            // 255.
            int aPct = Math.max(0, Math.min(100, r.getInt("bga", DEF_ALPHA)));
            cardAlpha = Math.round(aPct * 255f / 100f);
            // cardAlpha is already updated at this point, but a failed load returns before the
            // window is touched, so no background is applied.
            if (cache == null || cacheVer != ver) {
                Bitmap bmp = load(a, authority);
                if (bmp == null) return;
                cache = bmp;
                cacheVer = ver;
            }
            // A new Cover is made on every apply, but all of them share the one cached bitmap.
            final Window w = a.getWindow();
            // 背景图设为 window 背景
            w.setBackgroundDrawable(new Cover(cache));
            // Transparent system bars let the window background show under them.
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            final View decor = w.getDecorView();
            pass(decor, false);                       // false = 不在列表内
            // The tag check keeps listener registration to once per decor view, while the pass
            // above still runs on every apply.
            if (decor.getTag(TAG_HOOKED) == null) {
                decor.setTag(TAG_HOOKED, Boolean.TRUE);
                // 布局/滚动后重新扫一遍
                decor.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override public void onGlobalLayout() {
                                // Exceptions are swallowed so a failing pass inside a framework
                                // callback cannot crash the host app.
                                try { pass(decor, false); } catch (Throwable t) {}
                            }
                        });
                decor.getViewTreeObserver().addOnScrollChangedListener(
                        new ViewTreeObserver.OnScrollChangedListener() {
                            @Override public void onScrollChanged() {
                                try { pass(decor, false); } catch (Throwable t) {}
                            }
                        });
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Decodes in two steps: first only the bounds, then the pixels at a power-of-two sample size.
     * Any failure returns null, which apply treats as "do nothing".
     */
    static Bitmap load(Activity a, String authority) {
        try {
            ParcelFileDescriptor pfd = a.getContentResolver().openFileDescriptor(
                    Uri.parse("content://" + authority + "/bg"), "r");
            if (pfd == null) return null;
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opt);
                int target = a.getResources().getDisplayMetrics().heightPixels;
                // Halves while the halved height still reaches the screen height, e.g. outHeight
                // 4000, target 1920: 2000 ≥ 1920 gives s = 2, then 1000 < 1920 stops. If the
                // bounds decode fails, outHeight is 0 and s stays 1.
                int s = 1;
                while (opt.outHeight / (s * 2) >= target) s *= 2;
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = s;
                // The real decode reads from a fresh descriptor rather than the one used for the
                // bounds.
                ParcelFileDescriptor pfd2 = a.getContentResolver().openFileDescriptor(
                        Uri.parse("content://" + authority + "/bg"), "r");
                try {
                    return BitmapFactory.decodeFileDescriptor(pfd2.getFileDescriptor(), null, opt);
                } finally {
                    pfd2.close();
                }
            } finally {
                pfd.close();
            }
        } catch (Throwable t) { return null; }
    }

    /**
     * 把 View 上背景相关的 Drawable 字段透明度设为 0。
     * 遍历类继承树，只处理名字含 background / bg 的非静态 Drawable 字段。
     */
    static void clearDrawFields(View v) {
        // Walks the class chain but stops before View itself, so View's own fields are never
        // touched. Matching fields are only faded to alpha 0, not replaced.
        Class<?> cls = v.getClass();
        while (cls != null && cls != View.class) {
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (!Drawable.class.isAssignableFrom(f.getType())) continue;
                // 只处理背景相关的 Drawable 字段
                String name = f.getName().toLowerCase();
                // Name match is a lowercase substring test, so any Drawable field whose name
                // contains "bg" or "background" qualifies.
                if (!name.contains("background") && !name.contains("bg")) continue;
                try {
                    f.setAccessible(true);
                    Object val = f.get(v);
                    // Cover is skipped so the window image is never hidden. Drawables already at
                    // alpha 0 are skipped so repeated passes do not invalidate again.
                    if (val instanceof Drawable && !(val instanceof Cover)
                            && ((Drawable) val).getAlpha() != 0) {
                        ((Drawable) val).setAlpha(0);
                        v.invalidate();
                    }
                } catch (Throwable t) {}
            }
            cls = cls.getSuperclass();
        }
    }

    static boolean isList(View v) {
        if (v instanceof AbsListView) return true;
        Class<?> cls = v.getClass();
        while (cls != null && cls != View.class) {
            // Matches by class-name suffix anywhere in the hierarchy, so any RecyclerView class is
            // detected without linking against it.
            if (cls.getName().endsWith("RecyclerView")) return true;
            cls = cls.getSuperclass();
        }
        return false;
    }

    /**
     * Recursive tree walk. inList is true for direct children of a list; those are treated as
     * items and their subtrees are not visited.
     */
    static void pass(View v, boolean inList) {
        if (v == null) return;

        // ★ 列表 item 自己：只调透明度，不改背景/不抠背景
        if (inList) {
            Drawable bg = v.getBackground();
            if (bg instanceof AlphaWrap) {
                ((AlphaWrap) bg).setAlphaLevel(cardAlpha);
            } else if (bg != null) {
                // The item's original drawable is kept inside the wrapper. Later passes reach the
                // branch above and only update the level. setBackground clears the old
                // background's callback, so the wrapper takes it back afterwards.
                AlphaWrap w = new AlphaWrap(bg, cardAlpha);
                v.setBackground(w);
                bg.setCallback(w);
            }
            return;   // 列表内不再递归子节点
        }

        // ── 以下为普通 View 处理 ──

        Drawable bg = v.getBackground();
        // The root view and anything already showing Cover keep their background.
        boolean isBgImage = (v.getRootView() == v) || (bg instanceof Cover);

        // ── 布局容器（ActionBar / miuix / ContentFrame 等）：把背景相关的 Drawable 字段透明度清零 ──
        String cn = v.getClass().getName();
        // Layout containers are recognised only by class-name substrings.
        boolean isLayout = cn.contains("ActionBar") || cn.startsWith("miuix.")
                || cn.contains("ContentFrame");
        if (isLayout) {
            clearDrawFields(v);
        }

        // ── 真实容器 View（非背景图）：抠掉不透明背景 ──
        if (bg != null && !isBgImage && !(bg instanceof AlphaWrap)) {
            // 宽度占满整行的 View → 直接去掉背景
            int rootWidth = (v.getRootView() == null) ? 0 : v.getRootView().getWidth();
            // A two-pixel tolerance counts as full width, e.g. root 1080 and view 1079 → removed.
            // Before layout rootWidth is 0, so this rule is skipped.
            if (rootWidth > 0 && v.getWidth() >= rootWidth - 2) {
                v.setBackground(null);
            }
            // 工具栏（ActionBar）→ 强制清空背景
            else if (cn.contains("ActionBar")) {
                v.setBackground(null);
            }
            else if (bg instanceof ColorDrawable && Color.alpha(((ColorDrawable) bg).getColor()) > 200) {
                v.setBackground(null);
            }
            // 非容器（TextView / ImageView 等）或 EditText：不挂 AlphaWrap
            else if (!(v instanceof ViewGroup) || (v instanceof EditText)) {
                // do nothing
            }
            // 其余容器：用 AlphaWrap 控制透明度
            else {
                AlphaWrap w = new AlphaWrap(bg, cardAlpha);
                v.setBackground(w);
                bg.setCallback(w);
            }
        } else if (bg instanceof AlphaWrap) {
            ((AlphaWrap) bg).setAlphaLevel(cardAlpha);
        }

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // The list's own background is nulled on every pass, even if the block above just
            // wrapped it.
            boolean childInList = inList || isList(v);
            if (childInList) {
                g.setBackground(null);    // 列表自身背景去掉
                hookDecor(g);             // 给 decorator 注入透明度
            }
            for (int i = 0; i < g.getChildCount(); i++)
                pass(g.getChildAt(i), childInList);
        }
    }

    /** 给一个 ViewGroup 的所有 ItemDecoration 注入 alpha 效果 */
    static void hookDecor(ViewGroup g) {
        // Each decoration class is hooked at most once per process; the synchronized set records
        // it. Hooks are class-wide, so they also affect instances in other lists.
        try {
            List<Object> decors = decorations(g);
            for (Object decor : decors) {
                Class<?> cls = decor.getClass();
                synchronized (hookedDecor) {
                    if (!hookedDecor.add(cls)) continue;
                }
                Class<?> c = cls;
                // Walks up from the concrete class and stops at the first abstract class or
                // Object. Every concrete void (Canvas, parent-type, any) method found on the way
                // is hooked.
                while (c != null && c != Object.class && !Modifier.isAbstract(c.getModifiers())) {
                    for (Method m : c.getDeclaredMethods()) {
                        Class<?>[] p = m.getParameterTypes();
                        if (p.length == 3 && p[0] == Canvas.class && p[1].isInstance(g)
                                && m.getReturnType() == void.class
                                && !Modifier.isAbstract(m.getModifiers())) {
                            XposedBridge.hookMethod(m, new XC_MethodHook() {
                                @Override protected void beforeHookedMethod(MethodHookParam p) {
                                    // No layer is saved without an image or when cardAlpha is 255.
                                    // The after-hook then finds no saved count and skips the
                                    // restore.
                                    if (cache != null && cardAlpha < 255) {
                                        // A null bounds argument saves a layer over the whole
                                        // canvas; the returned count is carried to the after-hook
                                        // through the param's extra.
                                        int s = ((Canvas) p.args[0]).saveLayerAlpha(null, cardAlpha);
                                        p.setObjectExtra("cy_save", s);
                                    }
                                }
                                @Override protected void afterHookedMethod(MethodHookParam p) {
                                    Object s = p.getObjectExtra("cy_save");
                                    if (s != null) ((Canvas) p.args[0]).restoreToCount((Integer) s);
                                }
                            });
                        }
                    }
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable t) {}
    }

    /** 取一个 RecyclerView 的 ItemDecoration 列表 */
    @SuppressWarnings("unchecked")
    static List<Object> decorations(ViewGroup g) {
        // Prefers the getItemDecorationCount/getItemDecorationAt pair, looked up by name up the
        // class chain. Failing that, it scans every ArrayList field for objects that pass
        // looksLikeDecor.
        List<Object> result = new ArrayList<>();
        try {
            Class<?> cls = g.getClass();
            Method countM = null;
            Method atM = null;
            while (cls != null && countM == null) {
                try {
                    countM = cls.getDeclaredMethod("getItemDecorationCount");
                    atM = cls.getDeclaredMethod("getItemDecorationAt", int.class);
                } catch (NoSuchMethodException ignored) {}
                cls = cls.getSuperclass();
            }
            if (countM != null) {
                int n = (int) countM.invoke(g);
                for (int i = 0; i < n; i++) {
                    Object d = atM.invoke(g, i);
                    if (d != null) result.add(d);
                }
                return result;
            }
        } catch (Throwable t) {}
        // 兜底：扫 ArrayList 字段
        Class<?> cls = g.getClass();
        while (cls != null && cls != View.class) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() == ArrayList.class) {
                    try {
                        f.setAccessible(true);
                        ArrayList<?> list = (ArrayList<?>) f.get(g);
                        if (list != null) {
                            for (Object o : list) {
                                if (o != null && looksLikeDecor(o, g)) result.add(o);
                            }
                        }
                    } catch (Throwable t) {}
                }
            }
            cls = cls.getSuperclass();
        }
        return result;
    }

    /** 判断对象是否像 ItemDecoration（有 (Canvas, 父 View 类型, ...) 三参数方法） */
    static boolean looksLikeDecor(Object o, View parent) {
        // Same signature test as the hook filter, but without the return-type or abstract checks.
        Class<?> cls = o.getClass();
        while (cls != null && cls != Object.class) {
            for (Method m : cls.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 3 && p[0] == Canvas.class && p[1].isInstance(parent)) return true;
            }
            cls = cls.getSuperclass();
        }
        return false;
    }

    // ===== 包装 =====

    /** 把不透明背景 Drawable 包一层按 cardAlpha 透明度绘制 */
    static final class AlphaWrap extends Drawable implements Drawable.Callback {
        /**
         * Registers itself as the inner drawable's callback so the inner drawable's invalidations
         * and animations are forwarded to the view holding the wrapper.
         */
        final Drawable drawable;
        int alpha;

        AlphaWrap(Drawable d, int a) {
            this.drawable = d;
            this.alpha = a;
            d.setCallback(this);
        }

        void setAlphaLevel(int a) {
            // Invalidates only on a real change, so the frequent passes from the scroll and layout
            // listeners cost no redraw when alpha is steady.
            if (a != alpha) { alpha = a; invalidateSelf(); }
        }

        @Override public void draw(Canvas canvas) {
            // 255 draws straight through and 0 draws nothing; between them, an offscreen layer
            // bounded to getBounds is used, e.g. 102 gives about 40% opacity.
            if (alpha >= 255) { drawable.draw(canvas); return; }
            if (alpha <= 0) return;
            int s = canvas.saveLayerAlpha(new RectF(getBounds()), alpha);
            drawable.draw(canvas);
            canvas.restoreToCount(s);
        }
        @Override protected void onBoundsChange(Rect b) { drawable.setBounds(b); }
        @Override public boolean isStateful() { return drawable.isStateful(); }
        @Override protected boolean onStateChange(int[] s) {
            boolean r = drawable.setState(s); invalidateSelf(); return r;
        }
        @Override public boolean getPadding(Rect p) { return drawable.getPadding(p); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void getOutline(Outline o) { drawable.getOutline(o); }
        @Override public void jumpToCurrentState() { drawable.jumpToCurrentState(); }
        /**
         * The framework's setAlpha goes to the inner drawable and leaves the card level in alpha
         * unchanged.
         */
        @Override public void setAlpha(int a) { drawable.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { drawable.setColorFilter(cf); }
        @Override public void invalidateDrawable(Drawable who) { invalidateSelf(); }
        @Override public void scheduleDrawable(Drawable who, Runnable what, long when) { scheduleSelf(what, when); }
        @Override public void unscheduleDrawable(Drawable who, Runnable what) { unscheduleSelf(what); }
    }

    /** 把 Bitmap cover 铺满，居中裁剪 */
    static final class Cover extends Drawable {
        /**
         * Centre-crops the bitmap to the bounds' aspect ratio. For example, bounds 1080×2400 give
         * vasp 0.45; for a 2000×2000 bitmap, iasp 1 > 0.45, so w = 900, x = 550 and src =
         * (550,0,1450,2000).
         */
        final Bitmap bitmap;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Rect src = new Rect();

        Cover(Bitmap b) { this.bitmap = b; }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            float vw = b.width(), vh = b.height();
            float vasp = vw / vh;
            float iasp = (float) bitmap.getWidth() / bitmap.getHeight();
            if (iasp > vasp) {
                int w = Math.round(bitmap.getHeight() * vasp);
                int x = (bitmap.getWidth() - w) / 2;
                src.set(x, 0, x + w, bitmap.getHeight());
            } else {
                int h = Math.round(bitmap.getWidth() / vasp);
                int y = (bitmap.getHeight() - h) / 2;
                src.set(0, y, bitmap.getWidth(), y + h);
            }
            c.drawBitmap(bitmap, src, b, paint);
        }
        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    // ===== 文件 =====
    static final String DEF = "bg_default.jpg";
    /**
     * Both names resolve inside the app's private files directory.
     */
    static final String CUSTOM = "bg_custom.jpg";

    /** 保存用户主动选的图 */
    static boolean saveCustom(Context ctx, Uri uri) {
        // Decodes the whole image and scales it down when taller than 2400, keeping the aspect
        // ratio, e.g. 3000×6000 → 1200×2400. Any failure returns false; nothing is written if
        // decoding fails.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return false;
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) return false;
            // 高度缩到 2400 以内省空间
            int targetH = 2400;
            if (b.getHeight() > targetH) {
                b = Bitmap.createScaledBitmap(b,
                        Math.round(b.getWidth() * (targetH / (float) b.getHeight())),
                        targetH, true);
            }
            try (FileOutputStream f = new FileOutputStream(
                    new File(ctx.getFilesDir(), CUSTOM))) {
                // Rewrites the custom file as JPEG at quality 88.
                b.compress(Bitmap.CompressFormat.JPEG, 88, f);
            }
            return true;
        } catch (Throwable t) { return false; }
    }

    /** 清掉自定义图，回退到默认 */
    static void clearCustom(Context ctx) {
        // The delete result is ignored; file() then falls back to the default because the custom
        // file is missing.
        new File(ctx.getFilesDir(), CUSTOM).delete();
    }

    /** 解析当前要显示的文件（用户自定义优先，没有就用内置默认） */
    static File file(Context ctx) {
        // Zero-length files count as absent, so an empty default is extracted again on the next
        // call.
        File c = new File(ctx.getFilesDir(), CUSTOM);
        if (c.exists() && c.length() > 0) return c;

        File d = new File(ctx.getFilesDir(), DEF);
        if (d.exists() && d.length() > 0) return d;

        // 第一次：从 raw 解出来存到私有目录
        try {
            // Copies the raw resource in 16 KB chunks. Extraction errors are swallowed, and d is
            // returned even if it was never written.
            try (InputStream in = ctx.getResources().openRawResource(R.raw.bg_default);
                 FileOutputStream out = new FileOutputStream(d)) {
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } catch (Throwable t) {}
        return d;
    }
}
