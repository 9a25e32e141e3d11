/*
 * Runs as an Xposed hook in two processes and ignores every other package. In com.miui.misound,
 * the headset settings activity is redirected to StyleActivity in package PKG and then closed. In
 * the Settings app, updateHeaderList gets two extra headers: a device entry and a sound entry. The
 * adapter's bind hook then swaps each of those rows' children for a self-drawn DeviceCard or
 * SoundCard, and restores the children when the row is recycled for another header. Card state
 * lives in view tags keyed by KEY and DEV_KEY. The sound card's on/surround/style values are read
 * from the content provider at authority PKG + ".status" each time the card is built.
 */
package io.github.selletra.chengyin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 瘦壳 Hook：
 *  · misound 音效页 → 跳转描边 App（带 EXTRA_ORIG 的不跳，避免循环）
 *  · 设置页 → 插入"我的设备"式条目与"全局音效"条目(title=chengyin,summary=描述)，并换成自绘卡片
 *  · 数据从描边 Provider 实时读(开关/风格/环绕)
 */
public class XHook implements IXposedHookLoadPackage {

    static final String PKG = "io.github.selletra.chengyin";
    static final String MISOUND = "com.miui.misound";
    static final String ENTRY = "com.miui.misound.HeadsetSettingsActivity";
    static final String TAG = "chengyin_card";
    static final String DEV_TAG = "chengyin_dev";
    /**
     * Keys for View.setTag(int, Object). KEY holds a Saved snapshot and DEV_KEY holds the list of
     * hidden child visibilities.
     */
    static final int KEY = 2138836481, DEV_KEY = 2138836482;
    /**
     * Header ids that mark this module's own entries, so they can be found again in the list and
     * on bind. idOf returns -1 on failure, which never equals either id.
     */
    static final long CARD_ID = 2081294849L, DEV_ID = 2081294850L;
    static final int CARD_GROUP = 31758, DEV_GROUP = 31759;
    public static final String EXTRA_ORIG = "chengyin_orig";

    /**
     * Remembers the row most recently bound as the sound card so onResume can refresh it. The weak
     * reference does not keep a discarded row alive.
     */
    static java.lang.ref.WeakReference<View> lastCard;

    /**
     * Explicit component intent. It is used both to check that StyleActivity is installed
     * (resolveActivity) and to launch it.
     */
    static Intent openIntent() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(new ComponentName(PKG, PKG + ".StyleActivity"));
        return i;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam p) {
        // Any other process loads no hooks at all.
        if (MISOUND.equals(p.packageName)) hookMisound();
        else if ("com.android.settings".equals(p.packageName)) hookSettings(p.classLoader);
    }

    /** misound 音效设置页 → 立即跳描边 App 并关闭原页，带 EXTRA_ORIG 的跳过保证不循环 */
    void hookMisound() {
        try {
            // Hooks Activity.onCreate itself, so it runs for every activity in the misound
            // process. The exact class-name check below limits the redirect to ENTRY only;
            // subclasses do not match.
            XposedHelpers.findAndHookMethod(Activity.class, "onCreate", android.os.Bundle.class,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(XC_MethodHook.MethodHookParam p) {
                            Activity a = (Activity) p.thisObject;
                            if (!ENTRY.equals(a.getClass().getName())) return;
                            Intent in = a.getIntent();
                            // An intent carrying EXTRA_ORIG=true is let through, so StyleActivity
                            // can open the original page without being bounced back.
                            if (in != null && in.getBooleanExtra(EXTRA_ORIG, false)) return; // 自己跳过来的，进去
                            try {
                                Intent go = openIntent();
                                go.putExtra("from_misound", true);
                                a.startActivity(go);
                                a.overridePendingTransition(0, 0);
                            } catch (Throwable t) {
                                XposedBridge.log("ChengYin: open failed " + t);
                                // If startActivity throws, nothing else is changed and the
                                // original page is shown as usual.
                                return; // 跳转失败 → 让原页正常显示
                            }
                            // 透明主题后关闭原页
                            a.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
                            // Runs before the real onCreate, so the theme and the nulled Bundle
                            // take effect there. The original onCreate still runs, just with no
                            // saved state to restore.
                            p.args[0] = null; // 清空 savedInstanceState
                            a.finish();
                        }
                    });
            XposedBridge.log("ChengYin: misound hooked");
        } catch (Throwable t) { XposedBridge.log("ChengYin: misound hook error " + t); }
    }

    // ===== 设置页：插入"全局音效"条目 =====
    void hookSettings(ClassLoader cl) {
        try {
            // After the header list is built, this module's entries are added. Any exception is
            // only logged, so Settings keeps its own list.
            XposedHelpers.findAndHookMethod("com.android.settings.MiuiSettings", cl,
                    "updateHeaderList", List.class, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XC_MethodHook.MethodHookParam p) {
                            try { insertHeader((Activity) p.thisObject, (List) p.args[0]); }
                            catch (Throwable t) { XposedBridge.log("ChengYin: insert " + t); }
                        }
                    });
            // After every row bind, the row is re-decorated according to its header id. This
            // matters because recycled holders may carry a card from an earlier position.
            XposedHelpers.findAndHookMethod("com.android.settings.MiuiSettings$HeaderAdapter", cl,
                    "onBindViewHolder", "com.android.settings.MiuiSettings$HeaderViewHolder", int.class,
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XC_MethodHook.MethodHookParam p) {
                            try { onBind(p.thisObject, p.args[0], (Integer) p.args[1]); }
                            catch (Throwable t) { XposedBridge.log("ChengYin: bind " + t); }
                        }
                    });
            // 设置页 onResume → 立即刷新描边卡状态
            XposedHelpers.findAndHookMethod("com.android.settings.MiuiSettings", cl,
                    "onResume", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XC_MethodHook.MethodHookParam p) {
                            // Only acts when a sound row was bound and is still attached to a
                            // window.
                            View c = lastCard == null ? null : lastCard.get();
                            if (c == null || !c.isAttachedToWindow()) return;
                            // 只对仍挂着描边卡的行重建
                            if (!(c instanceof ViewGroup)
                                    || !(((ViewGroup) c).findViewWithTag(DEV_TAG) instanceof SoundCard)) return;
                            // The row may have been recycled into a device or plain row. Only a
                            // row still holding a SoundCard under DEV_TAG is rebuilt, so the
                            // provider state is re-read.
                            try { decorateSound(c); } catch (Throwable ignored) {}
                        }
                    });
            XposedBridge.log("ChengYin: settings hooked");
        } catch (Throwable t) { XposedBridge.log("ChengYin: settings hook error " + t); }
    }

    @SuppressWarnings("unused")
    void hookBgOnly() { // 保留方法但不再被调用
        try {
            XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam p) {
                    try { Bg.apply((Activity) p.thisObject, PKG + ".status"); }
                    catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /** 沿继承链查字段（getDeclaredField 只看当前类） */
    static Object field(Object o, String name) throws Exception {
        // Searches from the runtime class up to Object, and the nearest declaration wins. It
        // throws NoSuchFieldException only if no class in the chain declares the name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
            catch (NoSuchFieldException ignored) {}
        throw new NoSuchFieldException(name);
    }
    static void setField(Object o, String name, Object v) {
        // Unlike field, a missing field or a rejected value (for example a wrong type) is
        // swallowed. The search then continues in superclasses, and the call may end having set
        // nothing.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(o, v); return; }
            catch (Throwable ignored) {}
    }
    static long idOf(Object header) {
        // Returns -1 when the header has no numeric id field.
        try { return ((Number) field(header, "id")).longValue(); } catch (Throwable t) { return -1; }
    }

    /** updateHeaderList 后：挂两条（我的设备式条目 + 描边卡条目） */
    void insertHeader(Activity a, List header) throws Exception {
        if (header == null) return;
        // 清掉本模块旧条目
        for (int k = header.size() - 1; k >= 0; k--) {
            long id = idOf(header.get(k));
            if (id == CARD_ID || id == DEV_ID) header.remove(k);
        }
        PackageManager pm = a.getPackageManager();
        // If StyleActivity cannot be resolved, the old entries are already gone and nothing new is
        // added.
        if (pm.resolveActivity(openIntent(), 0) == null) return; // 描边 App 未安装 → 不插任何条目

        Resources res = a.getResources();
        int myDevice = res.getIdentifier("my_device", "id", "com.android.settings");
        int mi = res.getIdentifier("mi_account_settings", "id", "com.android.settings");
        int at = -1; Object mine = null;
        for (int i = 0; i < header.size(); i++) {
            long hid = idOf(header.get(i));
            // at becomes the first index holding either the account or the my_device header; mine
            // becomes the last my_device header found.
            if ((hid == mi || hid == myDevice) && at < 0) at = i;
            if (hid == myDevice) mine = header.get(i);
        }
        // With neither header present, the insert goes after the first entry. An empty list gives
        // index 0.
        if (at < 0) at = Math.min(1, header.size());

        // 以"我的设备"（没有则取插入位置附近的条目）为模板新建设备条目
        Object base = mine != null ? mine : header.get(Math.max(0, Math.min(at, header.size() - 1)));
        try {
            // A failure here only skips the device entry. The sound card below is outside this
            // try, so its failure reaches the caller's log.
            Object d = base.getClass().getDeclaredConstructor().newInstance();
            setField(d, "id", DEV_ID);
            setField(d, "title", deviceName());
            if (mine != null) {
                // 沿用"我的设备"的跳转字段
                for (String f : new String[]{"fragment", "fragmentArguments", "intent", "extras"})
                    try { setField(d, f, field(mine, f)); } catch (Throwable ignored) {}
            } else {
                // Without a my_device header to copy from, the device entry opens the system
                // device-info settings screen.
                setField(d, "intent", new Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS));
            }
            setField(d, "groupId", DEV_GROUP);
            // Example: for [A, my_device, B], at=1 gives [A, dev, my_device, B].
            header.add(at, d);
        } catch (Throwable t) { XposedBridge.log("ChengYin: dev header " + t); }
        // 描边器卡（插在设备条目之前）
        Object card = base.getClass().getDeclaredConstructor().newInstance();
        setField(card, "id", CARD_ID);
        setField(card, "title", "chengyin");
        setField(card, "summary", "全局音效");
        setField(card, "intent", openIntent());
        setField(card, "groupId", CARD_GROUP);
        // Inserting at the same index pushes the device entry down. Example: [A, card, dev,
        // my_device, B], so the sound card sits directly above the device entry.
        header.add(at, card);
    }

    /** onBindViewHolder：按条目 id 换上或撤下自绘卡片 */
    void onBind(Object adapter, Object vh, int pos) throws Exception {
        // The adapter's header list is read on each bind. A position outside it leaves the row
        // untouched.
        List headers = (List) field(adapter, "mHeaders");
        if (headers == null || pos < 0 || pos >= headers.size()) return;
        View iv = (View) field(vh, "itemView");
        long id = idOf(headers.get(pos));
        // undecorate runs first to clear any Saved-based styling on the reused row. replaceWith
        // then swaps the previous card, so a row moving between the device and sound entries keeps
        // exactly one card.
        if (id == CARD_ID) { undecorate(iv); decorateSound(iv); lastCard = new java.lang.ref.WeakReference<>(iv); }
        else if (id == DEV_ID) { undecorate(iv); decorateDevice(iv); }
        else { undecorate(iv); undecorateDevice(iv); } // 复用行：脱下自己的描边叠层，不许扮成描边卡
    }

    static int dp(Context c, float v) {
        // Converts dp to pixels with the context's display density. The cast truncates, for
        // example 0.6 dp at density 1.5 gives 0.9, which becomes 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    /**
     * Original row metrics captured before styling. titleSize is in pixels because
     * TextView.getTextSize returns pixels.
     */
    static final class Saved { int iconW, iconH; float titleSize; int sumMax; boolean sumSingle; int minH; }

    /**
     * 在原条目视图上就地装饰：圆角图标、粗标题、两行状态描述，
     * widget 区放频谱，并记下原样式以便 undecorate 还原。
     */
    void decorate(View cell) {
        Context ctx = cell.getContext();
        ImageView icon = cell.findViewById(android.R.id.icon);
        TextView title = cell.findViewById(android.R.id.title);
        TextView summary = cell.findViewById(android.R.id.summary);
        ViewGroup widget = cell.findViewById(android.R.id.widget_frame);
        // Snapshots only when no Saved tag exists. Repeated calls therefore never overwrite the
        // originals with already-decorated values.
        if (cell.getTag(KEY) == null) {
            Saved s = new Saved();
            if (icon != null && icon.getLayoutParams() != null) { s.iconW = icon.getLayoutParams().width; s.iconH = icon.getLayoutParams().height; }
            if (title != null) s.titleSize = title.getTextSize();
            if (summary != null) s.sumMax = summary.getMaxLines();
            s.minH = cell.getMinimumHeight();
            cell.setTag(KEY, s);
        }

        // These defaults remain whenever the provider call throws or returns null.
        boolean on = false, sur = false; String style = "澄澈", cat = "原创";
        try { // 状态读自描边 provider
            android.os.Bundle b = ctx.getContentResolver().call(
                    android.net.Uri.parse("content://" + PKG + ".status"), "status", null, null);
            if (b != null) {
                on = b.getBoolean("on"); sur = b.getBoolean("sur");
                if (b.getString("style") != null) style = b.getString("style");
                if (b.getString("cat") != null) cat = b.getString("cat");
            }
        } catch (Throwable ignored) {}

        // 图标：描边 App 的徽标，取不到则自绘
        if (icon != null) {
            Drawable spk = null;
            // Loads cy_badge from package PKG's resources, using this module's own R id. Any
            // failure falls back to the drawn Badge.
            try { spk = ctx.createPackageContext(PKG, 0).getResources()
                    .getDrawable(R.drawable.cy_badge, null); } catch (Throwable ignored) {}
            icon.setImageDrawable(spk != null ? spk : new Badge());
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setPadding(0, 0, 0, 0);
            final float rad = dp(ctx, 13);
            icon.setOutlineProvider(new ViewOutlineProvider() {
                public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad); }
            });
            icon.setClipToOutline(true);
            ViewGroup.LayoutParams lp = icon.getLayoutParams();
            if (lp != null) { lp.width = dp(ctx, 48); lp.height = dp(ctx, 48); icon.setLayoutParams(lp); }
            icon.setVisibility(View.VISIBLE);
        }
        // 标题（粗）
        if (title != null) {
            title.setText("chengyin");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            title.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
        }
        // 副标题：● 风格 · 模式（●颜色=状态），第二行为链路说明
        if (summary != null) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            int s0 = sb.length(); sb.append("● ");
            // The dot's span covers only "● ". Its color depends on on, while the mode text is
            // colored only when on is true.
            sb.setSpan(new ForegroundColorSpan(on ? Widgets.GREEN : 0xFFAEAEB2), s0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(style).append(" · ");
            int m0 = sb.length(); sb.append(on ? "澄音模式" : "已关闭");
            if (on) sb.setSpan(new ForegroundColorSpan(StyleActivity.GOLD), m0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The second line depends on sur. maxLines 2 with END ellipsis keeps the summary at no
            // more than two lines.
            sb.append("\n").append(sur ? "全局链路·原创调音·3D 环绕" : "全局链路·原创调音·空间细节");
            summary.setSingleLine(false); summary.setMaxLines(2);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            summary.setText(sb); summary.setVisibility(View.VISIBLE);
        }
        // 频谱放在 widget 区
        if (widget != null) {
            // Reuses the spectrum found by TAG, so binding the same row again never adds a second
            // one.
            SpectrumView spec = widget.findViewWithTag(TAG);
            if (spec == null) { spec = new SpectrumView(ctx); spec.setTag(TAG);
                widget.addView(spec, new ViewGroup.LayoutParams(dp(ctx, 84), dp(ctx, 22))); }
            spec.setOn(on);
            widget.setVisibility(View.VISIBLE);
        }
        cell.setMinimumHeight(dp(ctx, 92));
        // Replaces the row's click handler so a tap opens StyleActivity. A launch failure is
        // ignored.
        cell.setOnClickListener(v -> { try { v.getContext().startActivity(openIntent()); } catch (Throwable ignored) {} });
    }

    void undecorate(View cell) {
        // Does nothing unless decorate left a Saved snapshot on this row.
        Object tag = cell.getTag(KEY); if (! (tag instanceof Saved)) return;
        Saved s = (Saved) tag; Context ctx = cell.getContext();
        ImageView icon = cell.findViewById(android.R.id.icon);
        TextView title = cell.findViewById(android.R.id.title);
        TextView summary = cell.findViewById(android.R.id.summary);
        ViewGroup widget = cell.findViewById(android.R.id.widget_frame);
        if (icon != null && icon.getLayoutParams() != null) { ViewGroup.LayoutParams lp = icon.getLayoutParams(); lp.width = s.iconW; lp.height = s.iconH; icon.setLayoutParams(lp); }
        // The saved size is in pixels, so it is restored with COMPLEX_UNIT_PX rather than SP.
        if (title != null) { title.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.titleSize); title.setTypeface(Typeface.DEFAULT); }
        // A saved value of zero or less is restored as 1.
        if (summary != null) summary.setMaxLines(s.sumMax > 0 ? s.sumMax : 1);
        if (icon != null) { icon.setClipToOutline(false); icon.setOutlineProvider(ViewOutlineProvider.BACKGROUND); }
        if (widget != null) { View f = widget.findViewWithTag(TAG); if (f != null) widget.removeView(f); }
        // Clearing the tag lets a later decorate take a fresh snapshot.
        cell.setMinimumHeight(s.minH); cell.setTag(KEY, null);
    }

    // ===== 系统内部 API：SystemProperties.get（反射）=====
    static String prop(String k) {
        try {
            // SystemProperties is a hidden class reached by reflection. Any failure, or a null
            // result, yields an empty string.
            Object r = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, k);
            return r == null ? "" : r.toString().trim();
        } catch (Throwable t) { return ""; }
    }
    /** 设备机型名：依次读系统 marketname 属性，拿不到再退 Build.MODEL */
    static String deviceName() {
        for (String k : new String[]{"ro.product.marketname", "ro.product.vendor.marketname",
                "ro.vendor.product.marketname"}) { String v = prop(k); if (!v.isEmpty()) return v; }
        return Build.MODEL;
    }
    /** 系统版本：ro.mi.os.version.incremental 形如
     *  OS3.0.5.0.WOECNXM → 取 OSx.y...，为空再退 ro.build.version.incremental，全空才用 Android 发行版 */
    static String osVersion() {
        String v = prop("ro.mi.os.version.incremental");
        // A value that does not start with "OS" plus digits, such as "V14.0.3", fails the match.
        // Because it is not empty, it is returned whole.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(OS\\d+(?:\\.\\d+)*)").matcher(v);
        if (m.find()) return m.group(1);
        if (v.isEmpty()) v = prop("ro.build.version.incremental");
        return v.isEmpty() ? "Android " + Build.VERSION.RELEASE : v;
    }
    /** 把实测容量贴到标称档位（2.9→3、31.6→32） */
    static String nice(double gb, int[] tiers) {
        // Returns the first tier at or above gb. Example: 7.6 gives "8GB", and 1024 with tier 1024
        // gives "1TB". Values above every tier are rounded, so 40.3 gives "40GB".
        for (int t : tiers) if (gb <= t) return t >= 1024 ? (t / 1024) + "TB" : t + "GB";
        return Math.round(gb) + "GB";
    }
    static String ramText(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Divides by 2^30 bytes. Example: totalMem of 7.5 × 2^30 gives "8GB". Any failure
            // gives "—".
            return nice(mi.totalMem / 1073741824.0, new int[]{2, 3, 4, 6, 8, 12, 16, 18, 24, 32});
        } catch (Throwable t) { return "—"; }
    }
    static String romText() {
        try {
            long b = new StatFs(android.os.Environment.getDataDirectory().getPath()).getTotalBytes();
            // Uses decimal units (1e9) for the data partition. Example: 240e9 bytes becomes 240.0,
            // which maps to "256GB".
            return nice(b / 1e9, new int[]{32, 64, 128, 256, 512, 1024, 2048});
        } catch (Throwable t) { return "—"; }
    }
    static boolean isDark(Context ctx) {
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** "我的设备"卡：手机缩略图 + 机型/系统指标 */
    void decorateDevice(View v) {
        if (!(v instanceof ViewGroup)) return;
        // The dark flag is read once when the card is built. A later night-mode change shows only
        // after the row is bound again.
        replaceWith((ViewGroup) v, new DeviceCard(v.getContext(), isDark(v.getContext())));
    }

    /** 描边卡：徽标 + 标题 + 状态描述 + 频谱 + 箭头 */
    void decorateSound(View v) {
        if (!(v instanceof ViewGroup)) return;
        Context ctx = v.getContext();
        // Defaults used when the provider is unreachable or returns null.
        boolean on = false, sur = false; String style = "澄澈";
        try {
            android.os.Bundle b = ctx.getContentResolver().call(
                    android.net.Uri.parse("content://" + PKG + ".status"), "status", null, null);
            if (b != null) { on = b.getBoolean("on"); sur = b.getBoolean("sur");
                if (b.getString("style") != null) style = b.getString("style"); }
        } catch (Throwable ignored) {}
        // The click listener is set on the row itself, not on the card, so taps anywhere on the
        // row open StyleActivity.
        replaceWith((ViewGroup) v, new SoundCard(ctx, isDark(ctx), on, sur, style));
        // 整卡可点(跳描边器)
        v.setOnClickListener(x -> { try { x.getContext().startActivity(openIntent()); }
                                    catch (Throwable ignored) {} });
    }

    /** 藏原有子视图，换上自绘卡片 */
    void replaceWith(View v, View card) {
        // Callers pass only ViewGroups; any other view would make this cast throw.
        ViewGroup vg = (ViewGroup) v;
        // 只在第一次记住原子视图的可见性，避免记成已隐藏的值
        if (v.getTag(DEV_KEY) == null) {
            java.util.ArrayList<int[]> saved = new java.util.ArrayList<>();
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = vg.getChildAt(i);
                // Children are matched later by identity hash, because they have no stable id.
                // Only children present now are recorded and hidden.
                saved.add(new int[]{System.identityHashCode(c), c.getVisibility()});
                c.setVisibility(View.GONE);
            }
            v.setTag(DEV_KEY, saved);
        }
        // Removes the card from the previous call, so switching a row between SoundCard and
        // DeviceCard never stacks cards.
        View old = vg.findViewWithTag(DEV_TAG); if (old != null) vg.removeView(old);
        card.setTag(DEV_TAG);
        vg.addView(card, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    void undecorateDevice(View v) {
        // A row that never went through replaceWith has no DEV_KEY tag and is left alone.
        Object tag = v.getTag(DEV_KEY); if (tag == null || !(v instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) v;
        View card = vg.findViewWithTag(DEV_TAG); if (card != null) vg.removeView(card);
        // Unchecked cast that depends on replaceWith being the only writer of DEV_KEY.
        List<int[]> saved = (List<int[]>) tag;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = vg.getChildAt(i); int id = System.identityHashCode(c);
            // Children missing from the snapshot, such as ones added after hiding, default to
            // VISIBLE.
            int vis = View.VISIBLE;
            for (int[] s : saved) if (s[0] == id) { vis = s[1]; break; }
            c.setVisibility(vis); // 恢复原可见性
        }
        // Clearing the tag lets the next replaceWith record fresh visibilities.
        v.setTag(DEV_KEY, null);
    }

    // 自绘徽标：蓝色渐变圆角底 + 白色斜体"澄音"与下划线
    static final class Badge extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas c) {
            // Everything scales with the bounds width, so the badge looks the same at any size.
            android.graphics.Rect r = getBounds(); float w = r.width(), h = r.height();
            p.setShader(new android.graphics.LinearGradient(0, r.top, 0, r.bottom,
                    0xFF4288FF, 0xFF2668E8, android.graphics.Shader.TileMode.CLAMP));
            // Example at the intrinsic 144 px: corner radius 34.56, text size 43.2, underline
            // stroke 3.6 and underline 8.64 below the baseline.
            c.drawRoundRect(r.left, r.top, r.right, r.bottom, w * 0.24f, w * 0.24f, p);
            p.setShader(null); p.setColor(0xFFFFFFFF);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, 900, false)); p.setTextSkewX(-0.20f);
            // 视觉居中：以 ascent/descent 居中，再上抬 2% 高度
            p.setTextAlign(Paint.Align.CENTER); p.setTextSize(w * 0.30f);
            Paint.FontMetrics fm = p.getFontMetrics();
            // Subtracting (ascent + descent) / 2 puts the glyph box's middle on the bounds'
            // center; h * 0.02 then lifts it a little.
            float cx = r.left + w / 2f, cy = r.top + h / 2f - (fm.ascent + fm.descent) / 2f - h * 0.02f;
            c.drawText("澄音", cx, cy, p);
            p.setStrokeWidth(Math.max(1f, w * 0.025f));
            float tw = p.measureText("澄音"), ly = cy + w * 0.06f;
            // The underline runs from 0.62 of the text width left of center to 0.5 right of it.
            c.drawLine(cx - tw * 0.62f, ly, cx + tw * 0.5f, ly, p);
        }
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(android.graphics.ColorFilter f) { p.setColorFilter(f); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        /**
         * 144 px is reported as the intrinsic size, which ImageView uses when scaling with
         * CENTER_CROP.
         */
        @Override public int getIntrinsicWidth() { return 144; }
        @Override public int getIntrinsicHeight() { return 144; }
    }

    // ===== 自绘 View（深浅分档配色）=====

    /** "我的设备"卡：左手机缩略图，右机型名 + 分隔线 + 三格指标 */
    static final class DeviceCard extends LinearLayout {
        /**
         * Colors are picked once from dark; the card does not react to later theme changes.
         */
        DeviceCard(Context ctx, boolean dark) {
            super(ctx);
            setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14));
            int fg = dark ? 0xFFFFFFFF : 0xFF141416;
            int sub = dark ? 0xFF98989D : 0xFF808085;
            int bubble = dark ? 0xFF2C2C2E : 0xFFF2F2F6; // 指标气泡
            int hair = dark ? 0xFF38383A : 0xFFE5E5EA;

            // —— 左：手机缩略图（系统壁纸）——
            PhoneThumb art = new PhoneThumb(ctx, dark);
            // The thumbnail has a fixed 62 × 112 dp size, which PhoneThumb.onDraw scales all its
            // proportions from.
            addView(art, new LinearLayout.LayoutParams(dp(ctx, 62), dp(ctx, 112)));

            // —— 右：机型 + 细分隔线 + 一行指标气泡
            LinearLayout col = new LinearLayout(ctx);
            col.setOrientation(VERTICAL);
            // Width 0 with weight 1 lets the column take all the width left after the thumbnail.
            LinearLayout.LayoutParams lcp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lcp.leftMargin = dp(ctx, 14);
            addView(col, lcp);

            TextView t = new TextView(ctx);
            t.setText(deviceName()); t.setTextColor(fg);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            t.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
            t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); t.setIncludeFontPadding(false);
            col.addView(t);

            View line = new View(ctx); line.setBackgroundColor(hair);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(ctx, 0.6f)));
            lp.topMargin = dp(ctx, 12); lp.bottomMargin = dp(ctx, 12);
            col.addView(line, lp);

            // 三个等宽指标格横排，后两格带左间距
            LinearLayout grid = new LinearLayout(ctx);
            grid.setOrientation(LinearLayout.HORIZONTAL);
            col.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The version value uses 13 sp while the memory and storage values use 15 sp. All
            // three cells share width equally through weight 1.
            LinearLayout cell1 = stat(ctx, "系统版本", osVersion(), fg, sub, bubble, 13);
            grid.addView(cell1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout cell2 = stat(ctx, "运行内存", ramText(ctx), fg, sub, bubble, 15);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp2.leftMargin = dp(ctx, 6);
            grid.addView(cell2, lp2);
            LinearLayout cell3 = stat(ctx, "存储空间", romText(), fg, sub, bubble, 15);
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp3.leftMargin = dp(ctx, 6);
            grid.addView(cell3, lp3);
        }

        /** 指标小格：带底色圆角气泡，上行小标签，下行大数值 */
        static LinearLayout stat(Context ctx, String label, String value, int fg, int sub, int bubble, int valSize) {
            // A rounded bubble with a small single-line label above a bold single-line value. The
            // value is ellipsized at the end if it does not fit.
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(VERTICAL);
            cell.setPadding(dp(ctx, 10), dp(ctx, 9), dp(ctx, 6), dp(ctx, 10));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(bubble); bg.setCornerRadius(dp(ctx, 12));
            cell.setBackground(bg);
            TextView k = new TextView(ctx); k.setText(label); k.setTextColor(sub);
            k.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); k.setSingleLine(true); k.setIncludeFontPadding(false);
            cell.addView(k);
            TextView vv = new TextView(ctx); vv.setText(value); vv.setTextColor(fg);
            vv.setTextSize(TypedValue.COMPLEX_UNIT_SP, valSize);
            vv.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
            vv.setSingleLine(true); vv.setEllipsize(TextUtils.TruncateAt.END); vv.setIncludeFontPadding(false);
            vv.setPadding(0, dp(ctx, 7), 0, 0);
            cell.addView(vv);
            return cell;
        }
    }

    /**
     * 描边卡：左圆角徽标，中间标题 + 状态行 + 链路说明，右侧频谱与箭头。
     */
    static final class SoundCard extends LinearLayout {
        /**
         * Built once from the provider values passed in. decorateSound builds a fresh card to show
         * new state.
         */
        SoundCard(Context ctx, boolean dark, boolean on, boolean sur, String style) {
            super(ctx);
            setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 14), dp(ctx, 16));
            int fg = dark ? 0xFFFFFFFF : 0xFF141416;
            int sub = dark ? 0xFF98989D : 0xFF808085;

            ImageView ic = new ImageView(ctx);
            Drawable spk = null;
            // Same badge lookup as decorate, with the drawn Badge as fallback.
            try { spk = ctx.createPackageContext(PKG, 0).getResources().getDrawable(R.drawable.cy_badge, null); }
            catch (Throwable ignored) {}
            ic.setImageDrawable(spk != null ? spk : new Badge());
            ic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final float rad = dp(ctx, 14);
            ic.setOutlineProvider(new ViewOutlineProvider() {
                public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad); }
            });
            ic.setClipToOutline(true);
            addView(ic, new LinearLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56)));

            LinearLayout col = new LinearLayout(ctx);
            col.setOrientation(VERTICAL);
            col.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lcp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lcp.leftMargin = dp(ctx, 14);
            addView(col, lcp);

            TextView t = new TextView(ctx); t.setText("chengyin");
            t.setTextColor(fg); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            t.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
            t.setSingleLine(true); t.setIncludeFontPadding(false);
            col.addView(t);

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("● ");
            // The span runs from 0 to the end of "● ", so only the dot takes the on or off color.
            sb.setSpan(new ForegroundColorSpan(on ? Widgets.GREEN : 0xFFAEAEB2), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(style).append(" · ");
            int ok = sb.length();
            sb.append(on ? "澄音模式" : "已关闭");
            if (on) sb.setSpan(new ForegroundColorSpan(StyleActivity.GOLD), ok, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView sm = new TextView(ctx); sm.setText(sb); sm.setTextColor(sub);
            sm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); sm.setSingleLine(true);
            sm.setEllipsize(TextUtils.TruncateAt.END); sm.setIncludeFontPadding(false);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            slp.topMargin = dp(ctx, 8); col.addView(sm, slp);

            TextView cy = new TextView(ctx);
            // Kept as a separate single-line view instead of a second summary line, so each line
            // ellipsizes on its own.
            cy.setText(sur ? "全局链路·原创调音·3D 环绕" : "全局链路·原创调音·空间细节");
            cy.setTextColor(sub); cy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            cy.setSingleLine(true); cy.setEllipsize(TextUtils.TruncateAt.END); cy.setIncludeFontPadding(false);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cl.topMargin = dp(ctx, 5); col.addView(cy, cl);

            // Gets a fixed 64 × 20 dp slot between the text column and the arrow.
            SpectrumView spec = new SpectrumView(ctx); spec.setOn(on);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(ctx, 64), dp(ctx, 20));
            plp.leftMargin = dp(ctx, 8);
            addView(spec, plp);

            TextView arr = new TextView(ctx); arr.setText("›"); // 右箭头(点开跳转)
            arr.setTextColor(dark ? 0xFF636366 : 0xFFC7C7CC);
            arr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            arr.setIncludeFontPadding(false);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.leftMargin = dp(ctx, 8); addView(arr, alp);
        }
    }

    /** 手机缩略图：圆角机身 + 系统壁纸(centerCrop，取不到用渐变) + 居中时间 + 顶部刘海 */
    static final class PhoneThumb extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Drawable wall;
        /**
         * Fixed at construction; it selects the bezel gray in onDraw.
         */
        final boolean dark; // 暗色模式下机身用浅一档的灰
        PhoneThumb(Context ctx, boolean dark) {
            super(ctx); this.dark = dark;
            // The wallpaper is loaded once here and reused on every draw. If both attempts fail,
            // wall stays null and the gradient is drawn.
            try { WallpaperManager wm = WallpaperManager.getInstance(ctx);
                // API34+ 先取锁屏壁纸(FLAG_LOCK=2)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { try { wall = wm.getDrawable(WallpaperManager.FLAG_LOCK); } catch (Throwable ig) {} }
                if (wall == null) wall = wm.getDrawable(); // 老系统/失败兜底
            } catch (Throwable ignored) {}
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // The bezel is 5% and the corner radius 20% of the width. Example: w=62 px gives
            // bz=3.1 and corner=12.4.
            float corner = w * 0.20f, bz = w * 0.05f;
            // 机身
            p.setStyle(Paint.Style.FILL); p.setColor(dark ? 0xFF46464A : 0xFF1E1E20);
            c.drawRoundRect(0, 0, w, h, corner, corner, p);
            // The inner corner radius is reduced by bz, so the bezel stays the same thickness
            // around the curves.
            Path inner = new Path(); inner.addRoundRect(bz, bz, w - bz, h - bz, corner - bz, corner - bz, Path.Direction.CW);
            c.save(); c.clipPath(inner);
            int sw = (int) (w - bz * 2), sh = (int) (h - bz * 2);
            if (wall != null && wall.getIntrinsicWidth() > 0 && wall.getIntrinsicHeight() > 0) {
                // Uses the larger scale so the wallpaper covers the screen area. Example: w=62,
                // h=112, a 1080×2400 wallpaper, sw=55 and sh=105. Then k=55/1080≈0.0509, dw=55,
                // dh=122, dx=3 and dy=3+(105−122)/2=−5. The clip hides the overflow.
                float k = Math.max((float) sw / wall.getIntrinsicWidth(), (float) sh / wall.getIntrinsicHeight());
                int dw = (int) (wall.getIntrinsicWidth() * k), dh = (int) (wall.getIntrinsicHeight() * k);
                int dx = (int)bz + (sw - dw) / 2, dy = (int)bz + (sh - dh) / 2;
                wall.setBounds(dx, dy, dx + dw, dy + dh); wall.draw(c);
            } else {
                p.setShader(new android.graphics.LinearGradient(0, 0, 0, h, 0xFF5082E6, 0xFF1E326E, android.graphics.Shader.TileMode.CLAMP));
                c.drawRect(bz, bz, w - bz, h - bz, p); p.setShader(null);
            }
            // Ends the clip before drawing the clock and notch, which sit on top.
            c.restore();
            // 居中系统时间，白色粗体+黑投影保证可读
            String tm = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date());
            p.setColor(0xFFFFFFFF);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
            p.setTextAlign(Paint.Align.CENTER); p.setTextSize(w * 0.26f);
            // The shadow is cleared right after the clock, so the notch below is drawn without it.
            p.setShadowLayer(w * 0.04f, 0, 0, 0x5A000000);
            c.drawText(tm, w / 2f, h * 0.30f, p);
            p.clearShadowLayer();
            p.setColor(0xFF000000);
            // The notch spans the middle 28% of the width, starting 2.5% of the height below the
            // bezel, and is 0.08w tall.
            float ctop = bz + h * 0.025f, notch = w * 0.36f, bh = w * 0.08f;
            c.drawRoundRect(notch, ctop, w - notch, ctop + bh, w * 0.04f, w * 0.04f, p);
        }
    }
}
