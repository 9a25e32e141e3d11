/*
 * Builds a settings screen entirely in code. `palette` picks light or dark colours from the system
 * night mode, and `build` assembles the scrolling main page plus a hidden toolbox overlay.
 * `onResume` then re-reads stored state through `load`, and `sync` repaints every switch, engine
 * card and caption from it. Every user action follows the same path: write a preference or call
 * the `Style`/`Fx` helpers, call `load` to re-read what is stored, then `sync(true)` to animate
 * the views toward it. `palette` must run before `build` because the view factories read the
 * colour fields when they create views, and `build` must run before any `sync` because `sync`
 * dereferences the switches, engine arrays and caption.
 */
package io.github.selletra.chengyin;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity owns all views itself. The fields below are filled once by `build` and only
 * restyled afterwards, never rebuilt.
 */
public class StyleActivity extends Activity {

    // ── 配色：随系统深浅色 ─────────────────────────────────────────────────
    int BG, CARD, TILE, TILE_STROKE, INK, SUB, HAIR, SEL_INK;
    static final int GOLD     = 0xFFC49828;
    /**
     * Static so the nested static `Switch` class can read it while drawing.
     */
    static int SW_ON  = 0xFF3478F6;                     // 开关开启
    /**
     * Reassigned by every `palette` call. Because it is static, all `Switch` instances draw with
     * the value from the most recent call.
     */
    static int SW_OFF = 0xFFE9E9EB;                     // 开关关闭（随主题）

    boolean dark;

    /**
     * Fills every colour field from the night bits of `uiMode`. Views read these fields only when
     * they are created, so calling this again does not recolour views that already exist.
     */
    void palette() {
        int mode = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        // 跟随系统深色模式
        dark = mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        if (dark) {
            BG = 0xFF000000;          // 纯黑
            CARD = 0xFF1C1C1E;        // 卡片
            TILE = 0xFF26262A;        // 样式格
            TILE_STROKE = 0xFF343439;
            INK = 0xFFF2F2F7;         // 标题 / 主文字
            SUB = 0xFF98989D;         // 副文字
            HAIR = 0xFF2C2C30;
            SEL_INK = 0xFF78A8FF;     // 浅蓝（深底提亮）
            SW_OFF = 0xFF39393D;      // 深底提亮
        } else {
            BG = 0xFFF2F2F7;
            CARD = 0xFFFFFFFF;
            TILE = 0xFFF6F6F9;
            TILE_STROKE = 0xFFEAEAEF;
            INK = 0xFF1C1C1E;
            SUB = 0xFF8E8E93;
            HAIR = 0xFFEAEAEE;
            SEL_INK = 0xFF2F6BE0;     // 深蓝（亮底加深）
            SW_OFF = 0xFFE9E9EB;
        }
    }

    // ── 偏好键后缀 → [名称, 一句话说明] ─────────────────────────────────────
    static final String[][] DETAIL = {
            {"_air", "高频空气感", "8-16kHz 泛音提升，空间更通透"},
            {"_vfront", "人声前置", "人声居中靠前，结像更清晰"},
            {"_wide", "宽声场", "两侧延伸拉宽声场，乐器分离更开"},
            {"_vclear", "人声清晰增益", "500Hz-2kHz 提亮，歌词对白更清楚"},
            {"_lcomp", "响度补偿", "小音量时补足低频和高频细节"},
    };

    // ── 运行态 ──────────────────────────────────────────────────────────────
    String cat = "speaker";
    /**
     * Index of the selected style. `sync` highlights the tile whose position in `tiles` equals
     * this value.
     */
    int style;
    /**
     * Cached copies of stored flags, refreshed by `load`. Callbacks also set them directly so the
     * next `sync` sees the new value even before a reload.
     */
    boolean master, sur, lock;

    FrameLayout root, sheet;
    View sheetCard, content; // content: 高斯模糊只作用于主内容，弹窗保持清晰
    /**
     * `styleTile` relies on each entry having the child layout built by `tile`.
     */
    final List<LinearLayout> tiles = new ArrayList<>();
    /**
     * Index 0 is the processed-engine card and index 1 the passthrough card, matching the order
     * `sync` uses in its `em` array.
     */
    final FrameLayout[] engRing = new FrameLayout[2]; // 选中态只在这里样式化
    final WaveView[] engWave = new WaveView[2];
    final TextView[] engLabel = new TextView[2];
    /**
     * Parallel to `DETAIL`: switch i shows the preference named by the category plus
     * `DETAIL[i][0]`.
     */
    final Switch[] detailSw = new Switch[DETAIL.length];
    TextView engCaption;
    Switch masterSw, surSw, lockSw;

    SharedPreferences prefs;

    // ── 工具 ────────────────────────────────────────────────────────────────
    int dp(float v) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. For example, 14dp at
        // density 2.75 gives 38.5 + 0.5 = 39 px, and 0.5dp at density 0.75 gives 0.875, which
        // truncates to 0.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Each call returns a new drawable, so callers can mutate one without affecting another view's
     * background.
     */
    GradientDrawable round(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    /**
     * Font padding is turned off so the vertical spacing comes only from the padding each caller
     * sets. Bold maps to weight 500 and regular to 400.
     */
    TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? 500 : 400, false));
        t.setIncludeFontPadding(false);
        t.setLetterSpacing(0.02f);
        return t;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // `prefs` must be assigned here because `onResume`, `build` and every switch callback use
        // it.
        prefs = Fx.prefs(this);
        Fx.ensure();

        // Must precede the window colours and `build`, which both read `BG` and the other fields.
        palette(); // 按系统深浅色定配色
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // The light-bar flags are set only in light mode, so the system icons turn dark over the
        // light background. In dark mode, 0 clears them.
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0
                : (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        // Views are built with default states. The real values arrive in `onResume` through `load`
        // and `sync`.
        build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到页面都开启锁屏服务
        prefs.edit().putBoolean("lock", true).apply();
        LockService.start(getApplicationContext());
        load();
        // Without animation, so returning to the page snaps every control to its stored state
        // instead of sliding.
        sync(false);
    }

    /**
     * Pulls the current category first because the style, 3D surround flag and detail keys are all
     * stored per category.
     */
    void load() {
        cat = Style.cat(this);
        style = Style.current(prefs, cat);
        master = prefs.getBoolean("master", false);
        sur = Fx.surOn(prefs, cat);
        lock = prefs.getBoolean("lock", false);
    }

    // ── 构建主界面 ──────────────────────────────────────────────────────────
    void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        // 顶栏：左上返回，右上工具箱
        FrameLayout bar = new FrameLayout(this);
        // The 52dp bar height below leaves room for the 42dp buttons plus this vertical padding.
        bar.setPadding(dp(14), dp(6), dp(16), dp(2));
        ImageView back = new ImageView(this);
        back.setImageDrawable(new Chevron(INK));
        back.setPadding(dp(8), dp(8), dp(8), dp(8));
        back.setOnClickListener(v -> finish());
        bar.addView(back, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.START | Gravity.CENTER_VERTICAL));

        ImageView tune = new ImageView(this);
        tune.setImageResource(R.drawable.i_tune);
        tune.setColorFilter(INK);
        tune.setPadding(dp(9), dp(9), dp(9), dp(9));
        // The tune button is the only way to open the toolbox overlay.
        tune.setOnClickListener(v -> showSheet(true));
        pressable(tune);
        bar.addView(tune, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.END | Gravity.CENTER_VERTICAL));
        main.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

        // 可滚动主体
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), 0, dp(14), dp(28));
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll view take all height left under the 52dp bar.
        main.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // 品牌字标
        Wordmark wm = new Wordmark(this, INK, 40);
        wm.left = true; // 靠左绘制
        LinearLayout.LayoutParams wmLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(64));
        wmLp.leftMargin = dp(6);
        wmLp.bottomMargin = dp(12);
        body.addView(wm, wmLp);

        // 输出引擎：两格（澄音 HD / 原声直通），同一时刻只能选一个
        LinearLayout engRow = new LinearLayout(this);
        engRow.setOrientation(LinearLayout.HORIZONTAL);
        // Builds the two engine cards in the same order as the `engRing`, `engWave` and `engLabel`
        // arrays, so index 0 is the processed engine.
        for (int i = 0; i < 2; i++) {
            // Captured as a final local so each click lambda passes its own card's engine choice
            // to `setEngine`.
            final boolean first = i == 0; // true=澄音 HD，false=原声直通
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            // 选中框罩在卡片外面一层
            FrameLayout ring = new FrameLayout(this);
            // The 4dp padding leaves space around the card for the selection ring stroke that
            // `sync` draws on this frame.
            ring.setPadding(dp(4), dp(4), dp(4), dp(4));
            // 卡片本身
            FrameLayout card = new FrameLayout(this);
            card.setBackground(round(TILE, 20));
            WaveView wave = new WaveView(this);
            FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            wlp.setMargins(dp(14), dp(10), dp(14), dp(10));
            card.addView(wave, wlp);
            ring.addView(card, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            col.addView(ring, new LinearLayout.LayoutParams(MATCH_PARENT, dp(100)));
            TextView label = text(first ? "澄音 HD" : "原声直通", 15, INK, true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(10), 0, 0);
            col.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The click is on the whole column, so tapping either the card or its label selects
            // the engine.
            col.setOnClickListener(v -> setEngine(first));
            pressable(col);
            engRing[i] = ring;
            engWave[i] = wave;
            engLabel[i] = label;
            LinearLayout.LayoutParams clp =
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            // Only the second card gets a left margin, leaving an 8dp gap between two equal-weight
            // columns.
            if (i == 1) clp.leftMargin = dp(8);
            engRow.addView(col, clp);
        }
        body.addView(engRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Left empty here because its text depends on state that `sync` fills in.
        engCaption = text("", 12, SUB, false);
        engCaption.setGravity(Gravity.CENTER);
        engCaption.setPadding(0, dp(14), 0, dp(16));
        body.addView(engCaption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // `EqPanel` is given a callback that reloads from preferences before syncing, so changes
        // it stores show up in the tiles and caption.
        body.addView(new EqPanel(this, () -> {
            load(); // EqPanel 改动后重读状态再刷新
            sync(true);
        }), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // ── 弹窗内容（工具箱） ──
        LinearLayout pop = new LinearLayout(this);
        pop.setOrientation(LinearLayout.VERTICAL);
        pop.setPadding(dp(12), dp(0), dp(12), dp(14));

        pop.addView(section("高级设置"));
        LinearLayout g1 = group(pop);
        masterSw = new Switch(this);
        // Toggling here stores the new state through `Style.setMaster`, reloads everything (the
        // style or other values may depend on it), repaints, and shows the on/off card.
        masterSw.cb = on -> {
            master = on;
            Style.setMaster(this, on);
            load();
            sync(true);
            toast(on);
        };
        g1.addView(item("澄音模式", "全局听感优化", masterSw));
        g1.addView(hair());
        surSw = new Switch(this);
        surSw.cb = on -> {
            sur = on;
            // The key is prefixed with the current category, so surround is remembered separately
            // per category. `Fx.applyFromPrefs` then reads the stored value.
            prefs.edit().putBoolean(cat + "_sur", on).apply();
            Fx.applyFromPrefs(this);
            sync(true);
        };
        g1.addView(item("3D 环绕", "空间包围感，耳机效果更明显", surSw));

        pop.addView(section("空间细节"));
        LinearLayout g2 = group(pop);
        for (int i = 0; i < DETAIL.length; i++) {
            final String key = DETAIL[i][0];
            Switch s = new Switch(this);
            // The preference is written before `Fx.applyFromPrefs`, so the effects are rebuilt
            // with the new detail value included.
            s.cb = on -> {
                prefs.edit().putBoolean(cat + key, on).apply();
                // 开任一细节时先把总开关一起点亮；关闭细节不自动关总开关。
                if (on && !master) {
                    master = true;
                    Style.setMaster(this, true);
                    load();
                }
                Fx.applyFromPrefs(this);
                sync(true);
            };
            detailSw[i] = s;
            if (i > 0) g2.addView(hair());
            g2.addView(item(DETAIL[i][1], DETAIL[i][2], s));
        }

        prefs.edit().putBoolean(Bg.KEY_ON, false).apply();
        // 锁屏服务开关
        lockSw = new Switch(this);
        // Only persists the flag and starts or stops the service. Unlike the other switches, it
        // does not call `sync`, since nothing else on the page depends on it.
        lockSw.cb = on -> {
            lock = on;
            prefs.edit().putBoolean("lock", on).apply();
            if (on) LockService.start(getApplicationContext());
            else LockService.stop(getApplicationContext());
        };
        // 底部署名
        LinearLayout sign = new LinearLayout(this);
        sign.setOrientation(LinearLayout.VERTICAL);
        sign.setGravity(Gravity.CENTER_HORIZONTAL);
        sign.setPadding(0, dp(30), 0, dp(10));
        sign.addView(text("S O U N D   B Y", 9,
                dark ? Color.argb(110, 152, 152, 157) : Color.argb(110, 142, 142, 147), true));
        Wordmark swm = new Wordmark(this,
                dark ? Color.argb(90, 152, 152, 157) : Color.argb(80, 142, 142, 147), 22);
        sign.addView(swm, new LinearLayout.LayoutParams(dp(110), dp(34)));
        // 作者 QQ：点击唤起 QQ 资料卡，失败则复制号码
        TextView qq = text("作者 QQ  123456789", 12,
                dark ? Color.argb(170, 152, 152, 157) : Color.argb(170, 142, 142, 147), false);
        qq.setGravity(Gravity.CENTER);
        qq.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable qqBg = new GradientDrawable();
        qqBg.setCornerRadius(dp(16));
        qqBg.setStroke(dp(1), dark ? Color.argb(50, 152, 152, 157) : Color.argb(45, 142, 142, 147));
        qq.setBackground(qqBg);
        pressable(qq);
        qq.setOnClickListener(v -> openQQ("123456789"));
        LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        qLp.topMargin = dp(14);
        sign.addView(qq, qLp);
        TextView credit = text("作者 晨风 · 原创代码\nUI 参考 酷安 @示例用户", 11,
                dark ? Color.argb(130, 152, 152, 157) : Color.argb(130, 142, 142, 147), false);
        credit.setGravity(Gravity.CENTER);
        credit.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cLp.topMargin = dp(12);
        sign.addView(credit, cLp);
        body.addView(sign, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Kept separately so the blur in `toast` applies to the page but not to the overlay or the
        // toast card, which are siblings in `root`.
        content = main; // 主内容（模糊只作用于它）
        root.addView(main, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // ── 工具箱：半透明灰蒙层 + 圆角卡片（点蒙层或返回键关闭）──
        sheet = new FrameLayout(this);
        // The scrim is darker in dark mode (alpha 140 versus 70) so it stays visible over a black
        // page.
        sheet.setBackgroundColor(Color.argb(dark ? 140 : 70, 0, 0, 0));
        // Tapping the scrim outside the card closes the overlay.
        sheet.setOnClickListener(v -> showSheet(false));
        sheet.setVisibility(View.GONE);

        // 内容超出时可滚动
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER); // 边到边不发光
        sv.setBackground(round(BG, 26));
        sv.setElevation(dp(12));
        sv.setClipToOutline(true);
        // Making the card clickable consumes taps inside it. Without this they would fall through
        // to the scrim's listener and close the overlay.
        sv.setClickable(true); // 吃掉点击，避免穿到蒙层关掉
        sv.addView(pop);
        // A height of wrap_content with a 58dp top margin places the card just under the 52dp bar.
        // The scroll view only scrolls once the content exceeds the space left.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        cardLp.leftMargin = dp(14);
        cardLp.rightMargin = dp(14);
        cardLp.topMargin = dp(58);
        cardLp.bottomMargin = dp(40);
        sheet.addView(sv, cardLp);
        sheetCard = sv;
        // Added after `main`, so the overlay draws above the page when visible.
        root.addView(sheet, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);
    }

    void tip(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** 选图返回：保存为自定义背景。 */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Acts only for request code 7101 with a successful result and a non-null URI. Anything
        // else is ignored after the superclass call.
        if (req == 7101 && res == RESULT_OK && data != null && data.getData() != null) {
            if (Bg.saveCustom(this, data.getData())) {
                // `bg_ver` gets a fresh timestamp on each save, so readers of the stored
                // background can tell a new image from the previous one.
                prefs.edit().putBoolean(Bg.KEY_ON, true).putLong(Bg.KEY_VER, System.currentTimeMillis()).apply();
                tip("背景已更换，重新打开设置生效");
            } else {
                tip("这张图读不了，换一张试试");
            }
        }
    }

    /** 打开 QQ 个人资料卡：两条深链依次试开，都失败就把号码复制进剪贴板并提示。 */
    void openQQ(String qq) {
        // The two deep links are tried in order. The first one an installed app accepts wins.
        String[] urls = {
            "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qq + "&card_type=person&source=qrcode",
            "mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1&src_type=web",
        };
        // `startActivity` throws when no app handles the URI. The catch moves on to the next link,
        // and `return` stops at the first launch that succeeds.
        for (String u : urls) {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                return;
            } catch (Throwable ignored) { /* 试下一条 */ }
        }
        // 兜底：复制号码
        try {
            ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(android.content.ClipData.newPlainText("QQ", qq));
            Toast.makeText(this, "未检测到 QQ，号码已复制", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) { }
    }

    // ── 工具箱弹窗：从右上角展开 ──
    void showSheet(boolean show) {
        // Guards calls made before `build` has created the overlay.
        if (sheet == null) return;
        // 锚点在右上角：动画原点设右侧
        sheetCard.setPivotX(sheetCard.getWidth() > 0 ? sheetCard.getWidth() - dp(24) : 0);
        sheetCard.setPivotY(0);
        if (show) {
            sheet.setVisibility(View.VISIBLE);
            // Alpha and scale are reset before animating, so each opening starts from the same
            // state even if a previous close was interrupted.
            sheet.setAlpha(0f);
            sheetCard.setScaleX(0.92f);
            sheetCard.setScaleY(0.92f);
            sheet.animate().alpha(1f).setDuration(180).start();
            sheetCard.animate().scaleX(1f).scaleY(1f).setDuration(220)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
        } else {
            // Visibility is set to `GONE` only when the fade ends, so the closing animation stays
            // visible. Once gone, the overlay stops taking touches.
            sheet.animate().alpha(0f).setDuration(150)
                    .withEndAction(() -> sheet.setVisibility(View.GONE)).start();
            sheetCard.animate().scaleX(0.94f).scaleY(0.94f).setDuration(150).start();
        }
    }
    @Override public void onBackPressed() {
        // Back closes an open overlay first. Only when it is hidden does back finish the activity.
        if (sheet != null && sheet.getVisibility() == View.VISIBLE) { showSheet(false); return; }
        super.onBackPressed();
    }

    TextView section(String s) {
        TextView t = text(s, 13, SUB, false);
        t.setPadding(dp(8), dp(24), 0, dp(8));
        return t;
    }

    LinearLayout group(LinearLayout parent) {
        LinearLayout g = new LinearLayout(this);
        g.setOrientation(LinearLayout.VERTICAL);
        g.setBackground(round(CARD, 24));
        g.setPadding(dp(18), dp(4), dp(16), dp(4));
        parent.addView(g, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return g;
    }

    View hair() {
        View v = new View(this);
        v.setBackgroundColor(HAIR);
        // `Math.max` keeps the divider at least 1 px. At density 0.75, `dp(0.5f)` would be 0.
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(0.5f))));
        return v;
    }

    // 标题 + 副标题，右侧控件（可为空）。最小行高 68dp。
    LinearLayout item(String title, String sub, View control) {
        // The text column has weight 1, so it takes all width the fixed 50x30dp control does not
        // use. That size is what the custom `Switch` draws into.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(68));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(text(title, 16, INK, true));
        TextView s = text(sub, 12, SUB, false);
        s.setPadding(0, dp(2), 0, 0);
        col.addView(s);
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        if (control != null) {
            row.addView(control, new LinearLayout.LayoutParams(dp(50), dp(30)));
        }
        return row;
    }

    // 点击跳转一行：副标题 + 箭头
    LinearLayout link(String title, String sub, Runnable r) {
        ImageView arrow = new ImageView(this);
        // Grey levels differ by theme: 92/92/96 in dark mode, 196/196/199 in light mode.
        int ch = dark ? 92 : 196;
        arrow.setImageDrawable(new Chevron(Color.rgb(ch, ch, dark ? 96 : 199), true));
        arrow.setPadding(dp(20), dp(8), dp(4), dp(8));
        LinearLayout row = item(title, sub, arrow);
        row.setOnClickListener(v -> r.run());
        return row;
    }

    // 样式格：图标 + 名称 + 副标题
    LinearLayout tile(String title, String sub, int iconRes) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), 0, dp(8), 0); // 窄格内留白，免得顶死边框
        // The background gets no colour here. `styleTile` sets the colours and stroke later,
        // casting back to `GradientDrawable`.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(22));
        t.setBackground(bg);

        // 标题：图标 + 文字 紧凑居中
        LinearLayout tr = new LinearLayout(this);
        tr.setGravity(Gravity.CENTER);
        ImageView ic = new ImageView(this);
        ic.setImageResource(iconRes);
        tr.addView(ic, new LinearLayout.LayoutParams(dp(19), dp(19)));
        TextView titleView = text(title, 17, INK, true);
        // 加粗 + 微开字距
        titleView.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
        titleView.setLetterSpacing(0.06f);
        titleView.setPadding(dp(7), 0, 0, 0); // 几乎贴图标
        tr.addView(titleView);
        t.addView(tr, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView s = text(sub, 12, SUB, false);
        s.setGravity(Gravity.CENTER);
        s.setSingleLine(true);
        s.setLetterSpacing(0.04f); // 字距宽一点，避免挤字
        s.setPadding(0, dp(8), 0, 0); // 副标题与标题 8dp
        t.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return t;
    }

    /**
     * The casts and `getChildAt` indices depend on the layout `tile` builds: child 0 is the
     * icon-and-title row (icon at 0, title at 1) and child 1 is the subtitle.
     */
    void styleTile(LinearLayout t, boolean sel, boolean live) {
        GradientDrawable bg = (GradientDrawable) t.getBackground();
        int ink, sink;
        // Three states: selected and active (the master switch is on) gets a blue gradient,
        // unselected gets neutral grey, and selected while the master is off gets a muted blue
        // outline.
        if (sel && live) { // 选中·生效：蓝色渐变 + 蓝字
            // Only the active branch sets an orientation, because the other branches use two equal
            // colours, where the direction makes no difference.
            bg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            bg.setColors(dark
                    ? new int[]{Color.rgb(44, 78, 140), Color.rgb(24, 46, 88)}
                    : new int[]{Color.rgb(232, 240, 254), Color.rgb(212, 226, 251)});
            bg.setStroke(dp(1.5f), dark ? Color.rgb(66, 128, 246) : Color.rgb(84, 140, 246));
            ink = SEL_INK;
            sink = SEL_INK;
        } else if (!sel) { // 未选中：中性灰
            bg.setColors(new int[]{TILE, TILE});
            bg.setStroke(dp(1), TILE_STROKE);
            ink = INK;
            sink = SUB;
        } else { // 选中·未生效（总开关关）：淡蓝灰
            bg.setColors(new int[]{TILE, TILE});
            bg.setStroke(dp(1.5f), dark ? Color.rgb(70, 84, 110) : Color.rgb(176, 196, 230));
            ink = dark ? Color.rgb(150, 170, 205) : Color.rgb(110, 132, 172);
            sink = ink;
        }
        LinearLayout tr = (LinearLayout) t.getChildAt(0);
        ((ImageView) tr.getChildAt(0)).setColorFilter(ink);
        ((TextView) tr.getChildAt(1)).setTextColor(ink);
        ((TextView) t.getChildAt(1)).setTextColor(sink);
    }

    /** 按下时轻推缩放。 */
    static void pressable(View v) {
        // Runs the scale on touch down and restores it on up or cancel, so a drag that leaves the
        // view still springs back.
        v.setOnTouchListener((vw, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // 按下：轻推缩放（0.97）
                vw.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
            } else if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_CANCEL) {
                vw.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }
            // Returning false leaves the event unconsumed, so the view's click listener still
            // fires after this listener.
            return false; // 不消费，让 onClick 照常触发
        });
    }

    // ── 交互：选样式；自定义进微调页，其余直接应用，总开关未开时自动开启 ──
    void pick(int s) {
        // The custom style does not apply anything here. It opens the EQ activity and returns,
        // leaving state untouched.
        if (s == Style.CUSTOM) {
            startActivity(new Intent(this, EqActivity.class));
            return;
        }
        // Read before `Style.apply`, so it records whether the master was off before this pick. In
        // that case the lock service is also started and the "on" card is shown.
        boolean autoOn = !master;
        Style.apply(this, s);
        if (autoOn) {
            prefs.edit().putBoolean("lock", true).apply();
            LockService.start(getApplicationContext());
        }
        load();
        sync(true);
        if (autoOn) toast(true);
    }

    /** 输出引擎 → 总开关（澄音模式）：立刻生效 + 弹提示。 */
    void setEngine(boolean on) {
        // Tapping the already-selected engine does nothing: no store, no reload, no toast.
        if (on == master) return;
        master = on;
        Style.setMaster(this, on);
        load();
        sync(true);
        toast(on);
    }

    /** 打开系统音质音效。 */
    void openOriginal() {
        // Launches one fixed component of the system sound settings with an extra flag. If the
        // component is absent, `startActivity` throws and a short toast is shown instead.
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(new ComponentName("com.miui.misound", "com.miui.misound.HeadsetSettingsActivity"));
            i.putExtra("chengyin_orig", true);
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, "没有找到系统音质音效", Toast.LENGTH_SHORT).show();
        }
    }

    void sync(boolean anim) {
        // Tile i is marked selected when i equals `style`, and live when `master` is on.
        for (int i = 0; i < tiles.size(); i++)
            styleTile(tiles.get(i), i == style, master);
        // 输出引擎：描边/波形/标签/说明 一次刷到位
        boolean[] em = {master, !master};
        for (int i = 0; i < 2; i++) {
            boolean s = em[i];
            // A new drawable is made on each sync, so the ring never shares mutable state with an
            // earlier frame.
            GradientDrawable r = new GradientDrawable();
            r.setCornerRadius(dp(24));
            r.setColor(Color.TRANSPARENT);
            r.setStroke(dp(2.5f), s ? Color.rgb(52, 120, 246) : Color.TRANSPARENT);
            engRing[i].setBackground(r);
            // The second argument is true only for the selected processed card. The selected
            // passthrough card gets `(true, false)`, because `master` is false whenever it is
            // selected.
            engWave[i].setState(s, s && master);
            engLabel[i].setTextColor(s ? INK : SUB);
        }
        // For example, with `master` on and `sur` on, the caption reads the category name, then
        // the style name, then "3D 环绕". With `master` off it ends in "未处理" regardless of style.
        engCaption.setText("当前输出 · " + Style.catName(cat) + " · "
                + (master ? Style.name(style) + (sur ? " · 3D 环绕" : "") : "未处理"));
        // `anim` is passed through so the switches slide after user actions but jump when called
        // from `onResume`.
        masterSw.set(master, anim);
        surSw.set(sur, anim);
        lockSw.set(lock, anim);
        // Detail states are read straight from preferences for the current category, defaulting to
        // off when a key is missing.
        for (int i = 0; i < DETAIL.length; i++)
            detailSw[i].set(prefs.getBoolean(cat + DETAIL[i][0], false), anim);
    }

    /** 圆角卡片提示：背景模糊 + 已开/已关，约 1.5s。 */
    void toast(boolean on) {
        // 深色用深底卡片，浅色用白底卡片
        LinearLayout card = new LinearLayout(this);
        // The card is added on top of `root` and removes itself when done, so several quick
        // toggles can stack cards briefly.
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(round(dark ? Color.argb(250, 44, 44, 48) : Color.argb(250, 255, 255, 255), 26));
        card.setPadding(dp(26), dp(22), dp(26), dp(20));
        card.setElevation(dp(12));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_launcher);
        card.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));

        TextView t1 = text("澄音模式", 18, INK, true);
        t1.setPadding(0, dp(12), 0, dp(4));
        card.addView(t1);

        card.addView(text(on ? "全局听感优化 · 已开启" : "全局听感优化 · 已关闭", 12, SUB, false));

        // Added to `root` rather than `content`, so the card stays sharp while the page behind it
        // is blurred.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        card.setAlpha(0f);
        card.setScaleX(0.9f);
        card.setScaleY(0.9f);
        root.addView(card, lp);

        // 高斯模糊背景：渐强→停留→渐消（Android 12+ RenderEffect）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Key values 0, 1, 1, 0 over 1500 ms give roughly 500 ms of ramp-up, 500 ms of hold
            // and 500 ms of fade-out of the blur strength.
            ValueAnimator blur = ValueAnimator.ofFloat(0f, 1f, 1f, 0f);
            blur.setDuration(1500);
            blur.addUpdateListener(a -> {
                float f = (float) a.getAnimatedValue();
                // Near zero the effect is cleared instead of building a blur with an almost-zero
                // radius. At f = 1 the radius is `dp(14)` in both directions.
                if (f > 0.01f)
                    content.setRenderEffect(android.graphics.RenderEffect.createBlurEffect(
                            dp(14) * f, dp(14) * f, Shader.TileMode.CLAMP));
                else content.setRenderEffect(null);
            });
            blur.start();
        }
        // The card fades in for 220 ms, waits 950 ms, then fades out for 260 ms, about 1430 ms in
        // all, close to the 1500 ms blur.
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).withEndAction(() ->
                card.animate().alpha(0f).setStartDelay(950).setDuration(260)
                        .withEndAction(() -> {
                            root.removeView(card);
                            // Clears the blur again in case the card finishes before the blur
                            // animator has reached its own zero.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) content.setRenderEffect(null);
                        }).start()).start();
    }

    // ── 自绘组件 ────────────────────────────────────────────────────────────
    /** 开关控件。动画只推进一个 pos(0..1) 属性。 */
    static final class Switch extends View {
        /**
         * `checked` is the logical state. `pos` is the drawn knob position from 0 (off) to 1 (on),
         * and can lag behind `checked` while animating.
         */
        boolean checked;
        float pos;
        OnToggle cb;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        ValueAnimator anim;

        Switch(Context c) {
            super(c);
            // A tap flips the state with animation, then reports the new value. `set` calls from
            // `sync` do not fire `cb`, so repainting never loops back into the callbacks.
            setOnClickListener(v -> {
                set(!checked, true);
                if (cb != null) cb.on(checked);
            });
        }

        void set(boolean on, boolean animate) {
            // Cancelling first means a new target always starts from wherever the knob currently
            // is.
            if (anim != null) anim.cancel(); // 连点只取最新终点，防抖闪
            checked = on;
            float target = on ? 1f : 0f;
            if (!animate) {
                pos = target;
                invalidate();
                return;
            }
            // Starts from the current `pos`, not from 0 or 1, so a reversal midway moves smoothly
            // back.
            anim = ValueAnimator.ofFloat(pos, target);
            anim.setDuration(200);
            anim.addUpdateListener(a -> {
                pos = (float) a.getAnimatedValue();
                invalidate();
            });
            anim.start();
        }

        @Override
        protected void onDraw(Canvas c) {
            // The track is a pill with radius h/2. With w = 150 and h = 90 px, r = 45, and the
            // knob centre runs from x = 45 at pos 0 to x = 105 at pos 1.
            float w = getWidth(), h = getHeight(), r = h / 2f;
            p.setColor(Widgets.mix(SW_OFF, SW_ON, pos));
            c.drawRoundRect(0, 0, w, h, r, r, p);

            // The knob radius is 8% of the height smaller than half the height, leaving a thin
            // ring of track colour around it (37.8 px when h = 90).
            float knob = r - h * 0.08f;
            float x = r + pos * (w - 2 * r);
            p.setColor(0x28000000); // 轻影
            // The shadow is the same circle shifted down by 4% of the height and drawn before the
            // white knob, so only its lower edge shows.
            c.drawCircle(x, r + h * 0.04f, knob, p);
            p.setColor(Color.WHITE);
            c.drawCircle(x, r, knob, p);
        }
    }

    /** 线性箭头，不用 emoji。 */
    static final class Chevron extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean right;

        Chevron(int color, boolean right) {
            this.right = right;
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        Chevron(int color) {
            this(color, false);
        }

        @Override
        public void draw(Canvas c) {
            // Sized from the smaller side of the bounds. With s = 24, the stroke is 2.88,
            // half-width d is 4.32 and half-height a is 8.16.
            float w = getBounds().width(), h = getBounds().height();
            float s = Math.min(w, h);
            p.setStrokeWidth(s * 0.12f);
            float cx = getBounds().left + w / 2, cy = getBounds().top + h / 2;
            float d = s * 0.18f, a = s * 0.34f;
            // When `right` is true, the tip is at cx + d, pointing right. Otherwise the tip is at
            // cx - d, pointing left, as used by the back button.
            if (right) {
                c.drawLine(cx - d, cy - a, cx + d, cy, p);
                c.drawLine(cx + d, cy, cx - d, cy + a, p);
            } else {
                c.drawLine(cx + d, cy - a, cx - d, cy, p);
                c.drawLine(cx - d, cy, cx + d, cy + a, p);
            }
        }

        @Override
        public void setAlpha(int a) {
            p.setAlpha(a);
        }

        @Override
        public void setColorFilter(ColorFilter f) {
            p.setColorFilter(f);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * The intrinsic 24x24 size matters only when a container has no explicit size. Both
         * callers place it in fixed-size `ImageView`s.
         */
        @Override
        public int getIntrinsicWidth() {
            return 24;
        }

        @Override
        public int getIntrinsicHeight() {
            return 24;
        }
    }

    /** 品牌字标：斜体粗字“澄音”。 */
    static final class Wordmark extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float sp;
        boolean left; // true: 靠左绘制，false: 水平居中

        Wordmark(Context c, int color, float sp) {
            super(c);
            this.sp = sp;
            p.setColor(color);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
            p.setTextSkewX(-0.12f);
            p.setTextAlign(Paint.Align.CENTER);
            p.setLetterSpacing(0.08f);
        }

        @Override
        protected void onDraw(Canvas c) {
            // Uses `scaledDensity`, so the mark follows the user's font-size setting like the sp
            // sizes in `text`.
            float px = sp * getResources().getDisplayMetrics().scaledDensity;
            p.setTextSize(px);
            float w = getWidth(), h = getHeight();
            Paint.FontMetrics fm = p.getFontMetrics();
            // Subtracting the midpoint of ascent and descent from h/2 centres the glyphs' vertical
            // extent in the view.
            float baseline = h / 2 - (fm.ascent + fm.descent) / 2;
            float tw = p.measureText("\u6f84\u97f3");
            // 靠左时文字中心 = 半个字宽 + 0.3 倍字号，留出斜体外沿
            float cx = left ? tw / 2f + px * 0.3f : w / 2f;
            c.drawText("\u6f84\u97f3", cx, baseline, p);
        }
    }

    /**
     * Callback type for `Switch.cb`. It receives the state after a user tap.
     */
    interface OnToggle {
        void on(boolean checked);
    }
}
