/*
 * Defines the preset styles and maps them onto per-output preference keys prefixed with the
 * current route category. current() recovers the selected style from a stored style index or else
 * from the stored tone. apply() writes a preset's settings in one batch and then has Fx re-apply
 * them. setMaster() flips the master switch and, when enabling, also turns on lock and starts
 * LockService.
 */
package io.github.selletra.chengyin;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * 音效风格：预设定义 + 当前风格的读/套用 + 总开关变更。
 * 与框架（Fx）耦合，与界面无关。
 */
final class Style {
    // {name, desc, iconRes, eq(5频段), bass, loud, surround, surMode, surAmt}
    static final Object[][] ALL = {
        {"澄澈", "人声通透 细节清晰", R.drawable.i_spark, new int[]{-1, 0, 1, 4, 6}, 150, 200, false, 0, 0},
        {"醇暖", "低频饱满 人声靠前", R.drawable.i_mic, new int[]{4, 3, 1, 0, -1}, 450, 200, false, 0, 0},
        {"影院", "声场开阔 包围感强", R.drawable.i_space, new int[]{2, 1, 0, 1, 2}, 300, 200, true, 1, 60},
        {"深潜", "低频强劲 高频明亮", R.drawable.i_bass, new int[]{5, 4, 0, 2, 3}, 650, 250, false, 0, 0},
        {"本真", "原声直出 不加修饰", R.drawable.i_note, new int[]{0, 0, 0, 0, 0}, 0, 0, false, 0, 0},
    };

    private Style() {}
    static String cat(Context c) {
        return Fx.route((AudioManager) c.getSystemService(Context.AUDIO_SERVICE))[0];
    }
    static String catName(String cat) {
        return "headset".equals(cat) ? "有线耳机" : ("bluetooth".equals(cat) ? "蓝牙耳机" : "扬声器");
    }

    /** 当前风格：优先读偏好 style；否则按 tone 反查（跳过影院档）；tone=5 → CUSTOM，其余 → 本真。 */
    static final int CUSTOM = ALL.length;                    // 自定义曲线（无预设）
    static final int[] TONE_OF = {1, 2, 5, 4, 0};  // 与 ALL 同序的 tone（反查用）
    static int current(SharedPreferences sp, String cat) {
        // An explicit style index wins, even one outside ALL such as CUSTOM.
        if (sp.contains(cat + "_style")) return sp.getInt(cat + "_style", 0);
        int tone = sp.getInt(cat + "_tone", 0);
        // For example, tone 4 maps to index 3 and tone 0 to index 4. Tone 5 matches only index 2,
        // which is skipped, so it falls through to CUSTOM. An unmatched tone such as 3 gives 4.
        for (int i = 0; i < TONE_OF.length; i++) if (TONE_OF[i] == tone && i != 2) return i;
        return (tone == 5) ? CUSTOM : 4;
    }

    static String name(int i) {
        // Indices outside ALL, including CUSTOM, get the custom-curve label.
        if (i >= 0 && i < ALL.length) return (String) ALL[i][0];
        return "专属曲线";
    }

    /** 套用一档：写 style，预设范围内再写 EQ/低频/响度/环绕 + tone + 总开关（同一批提交） */
    static void apply(Context c, int idx) {
        SharedPreferences sp = Fx.prefs(c);
        String cat = cat(c);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(cat + "_style", idx);
        // For CUSTOM or any other out-of-range idx, only the style index is stored.
        if (idx >= 0 && idx < ALL.length) {
            Object[] s = ALL[idx];
            int[] eq = (int[]) s[3];
            // At least five bands are written, each scaled by 100; 6 becomes 600. If Fx.bandCount
            // is 7, bands 5 and 6 are written as 0.
            for (int i = 0; i < Math.max(Fx.bandCount, 5); i++)
                e.putInt(cat + "_eq" + i, (i < eq.length ? eq[i] : 0) * 100);
            e.putInt(cat + "_bass", (int) s[4]).putInt(cat + "_loud", (int) s[5]);
            e.putInt(cat + "_tone", TONE_OF[idx]);
            e.putBoolean(cat + "_sur", (boolean) s[6]);
            // Mode and amount are written only when the preset enables surround, so earlier values
            // stay otherwise.
            if ((boolean) s[6]) e.putInt(cat + "_surMode", (int) s[7]).putInt(cat + "_surAmt", (int) s[8]);
            e.putBoolean("master", true)
             .putBoolean("quality", true);
        }
        // apply() updates the in-memory preferences at once, so applyFromPrefs reads the new
        // values before the disk write finishes.
        e.apply();
        Fx.applyFromPrefs(c);
    }

    /** 总开关变更：打开时同时开启锁定并拉起 LockService。 */
    static void setMaster(Context c, boolean on) {
        SharedPreferences sp = Fx.prefs(c);
        sp.edit().putBoolean("master", on).apply();
        if (on) {
            // Lock goes in a second edit, and only when switching on.
            sp.edit().putBoolean("lock", true).apply();
            LockService.start(c.getApplicationContext());
        }
        Fx.applyFromPrefs(c);
    }
}
