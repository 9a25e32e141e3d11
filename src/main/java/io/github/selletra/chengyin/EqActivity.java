/*
 * The custom-curve page, built in code with the main page's light or dark colours. It shows one
 * slider per equalizer band, at least five, on a -12..+12 dB scale, reading the current output's
 * stored band levels. When a drag ends, that band is stored (dB x 100) and Style.apply selects and
 * applies the custom style. Back returns to the main page, whose onResume repaints.
 */
package io.github.selletra.chengyin;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 专属曲线：逐频段微调 */
public class EqActivity extends Activity {

    /** 滑块 0..24 对应 -12..+12 dB */
    static final int RANGE = 12;

    /**
     * Builds the whole page in code on every create, so each slider starts from the level stored
     * at that moment.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Creating the effects first gives Fx.bandCount and Fx.eq their values; without it the
        // loop below would see bandCount 0 and show only five sliders named by number.
        Fx.ensure();
        SharedPreferences sp = Fx.prefs(this);
        // The output category prefixes every key read and written here, so the sliders edit only
        // that output's curve, e.g. "speaker_eq2" for the third band on the speaker.
        String cat = Style.cat(this);
        // 与主页同一套深浅配色
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        int bg = dark ? 0xFF000000 : 0xFFF2F2F7, card = dark ? 0xFF1C1C1E : 0xFFFFFFFF;
        int ink = dark ? 0xFFF2F2F7 : 0xFF1C1C1E, sub = dark ? 0xFF98989D : 0xFF8E8E93;
        // Density turns the dp sizes below into pixels, e.g. 14 dp at density 2.75 gives (int)
        // 38.5 = 38 px.
        float den = getResources().getDisplayMetrics().density;
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(bg);
        int pad = (int) (14 * den);
        page.setPadding(pad, (int) (6 * den), pad, pad);

        FrameLayout bar = new FrameLayout(this);
        ImageView back = new ImageView(this);
        back.setImageDrawable(new StyleActivity.Chevron(ink));
        back.setPadding((int) (8 * den), (int) (8 * den), (int) (8 * den), (int) (8 * den));
        // Finishing is the only way back and returns no result, since each finished drag has
        // already been stored and applied.
        back.setOnClickListener(v -> finish());
        bar.addView(back, new FrameLayout.LayoutParams((int) (42 * den), (int) (42 * den),
                Gravity.START | Gravity.CENTER_VERTICAL));
        TextView title = text(Style.name(Style.CUSTOM) + " · " + Style.catName(cat), 17, ink);
        bar.addView(title, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        page.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, (int) (52 * den)));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable round = new android.graphics.drawable.GradientDrawable();
        round.setColor(card);
        round.setCornerRadius(24 * den);
        list.setBackground(round);
        list.setPadding((int) (18 * den), (int) (8 * den), (int) (18 * den), (int) (12 * den));

        // At least five rows even when the equalizer was refused and bandCount is 0; rows the
        // equalizer can't name fall back to numbered names.
        for (int i = 0; i < Math.max(Fx.bandCount, 5); i++) {
            final int band = i;
            final String name = bandName(i);
            // Stored values are millibels; integer division truncates toward zero, so 250 shows as
            // 2 dB and -250 as -2 dB.
            int db = sp.getInt(cat + "_eq" + i, 0) / 100;
            TextView label = text(label(name, db), 13, sub);
            label.setPadding(0, (int) (12 * den), 0, 0);
            list.addView(label);
            Widgets.Slider s = new Widgets.Slider(this);
            // Slider positions 0..24 map to -12..+12 dB by subtracting RANGE, so a stored 0 sits
            // in the middle at 12.
            s.max = 2 * RANGE;
            s.set(db + RANGE);
            // The label follows every call, but only a call with finished true writes the band and
            // reapplies, e.g. position 17 stores (17 - 12) * 100 = 500.
            s.cb = (v, finished) -> {
                label.setText(label(name, v - RANGE));
                if (!finished) return;
                // The value is put before Style.apply runs; SharedPreferences.apply() updates the
                // in-memory values at once, so the reapply reads the new level.
                sp.edit().putInt(cat + "_eq" + band, (v - RANGE) * 100).apply();
                Style.apply(this, Style.CUSTOM);
            };
            list.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll take all the height left under the 52 dp bar.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    /**
     * Sizes are in sp, the unit setTextSize(float) uses.
     */
    TextView text(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /** 频段名：均衡器给得出中心频率就用它，否则按序号。 */
    static String bandName(int i) {
        try {
            // getCenterFreq returns millihertz, so /1000 gives hertz: 14000000 becomes 14000 Hz,
            // printed "14.0 kHz" by the float division, while 230000 becomes "230 Hz".
            int hz = Fx.eq.getCenterFreq((short) i) / 1000;
            if (hz > 0) return hz >= 1000 ? (hz / 1000f) + " kHz" : hz + " Hz";
        } catch (Throwable ignore) {}
        // Any throw, such as from a null Fx.eq, and a centre under 1 Hz both end here with a
        // one-based number, e.g. band 0 becomes 频段 1.
        return "频段 " + (i + 1);
    }

    static String label(String name, int db) {
        // Only positive values get an explicit plus: 3 gives "+3 dB", 0 gives "0 dB", -4 gives "-4
        // dB".
        return name + " · " + (db > 0 ? "+" : "") + db + " dB";
    }
}
