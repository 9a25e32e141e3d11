/*
 * Draws the master switch's waveform as a centred row of capsule bars whose heights follow a fixed
 * two-peak envelope. Bars are blue when selected and grey at reduced alpha otherwise. When live,
 * each height breathes with a sine phase that advances every 40 ms while shown.
 */
package io.github.selletra.chengyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** 总开关用的波形：按宽度排布的圆角竖条，垂直居中。选中=蓝色、未选=灰色。
 *  live 时包络随正弦相位呼吸并持续重绘。 */
public class WaveView extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF r = new RectF();
    boolean sel, live;   // live = 播放动画
    float phase;
    static final int BLUE = Color.rgb(52, 120, 246), GREY = Color.rgb(120, 120, 126);

    public WaveView(Context c) { super(c); }
    public void setState(boolean sel, boolean l) { this.sel = sel; live = l; invalidate(); }

    /** 归一化高斯「隆起」：x∈[0,1]，c=中心，s=宽度 */
    static float hump(float x, float c, float s) {
        float d = (x - c) / s;
        // Returns 1 at x = c and about 0.37 at one width s away from the centre.
        return (float) Math.exp(-d * d);
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float den = getResources().getDisplayMetrics().density;
        float bw = 2.2f * den, gap = 1.6f * den, step = bw + gap;
        // Adding gap before dividing accounts for the last bar having no trailing gap. At density
        // 2 and width 100, bw is 4.4 and the step 7.6, giving n = 13, span 95.6 and x0 = 2.2.
        int n = (int) ((w + gap) / step);
        float x0 = (w - (n * bw + (n - 1) * gap)) / 2, cy = h / 2f;
        p.setColor(sel ? BLUE : GREY);
        p.setAlpha(sel ? 255 : 150);
        // 固定包络：左侧主峰 + 中央低谷 + 右侧次峰，按位置取包络再×时间呼吸。
        for (int i = 0; i < n; i++) {
            float t = n == 1 ? .5f : i / (float) (n - 1);
            float env = 0.95f * hump(t, 0.27f, 0.13f) + 0.80f * hump(t, 0.73f, 0.12f);  // 基础包络：双峰+谷
            float amp = env;
            if (live) amp *= 0.82f + 0.18f * (float) Math.sin(phase + t * 9f);     // 呼吸随时间流动
            float min = bw / 2;                                              // 最小半高
            // Subtracting den leaves a margin at top and bottom. For example, at density 2 and
            // height 48 the usable half-height is 22. The valley at t = 0.5 has env ≈ 0.06, about
            // 1.4, so hh floors at 2.2 and dots are drawn. A peak near 0.95 gives about 21 and is
            // drawn as a bar.
            float hh = Math.max(min, amp * (h / 2f - den));
            float x = x0 + i * step;
            if (hh <= bw * 0.75f) {                                // 圆点态：中间大点 + 上下小点
                float cx = x + bw / 2, dotR = bw / 2, capR = bw / 2.6f, dy = bw * 1.6f;
                c.drawCircle(cx, h / 2f, dotR, p);                 // 中间大点
                c.drawCircle(cx, h / 2f - dy, capR, p);            // 上小点
                c.drawCircle(cx, h / 2f + dy, capR, p);            // 下小点
            } else {                                            // 条形态：对称胶囊竖条
                r.set(x, h / 2f - hh, x + bw, h / 2f + hh);
                c.drawRoundRect(r, bw / 2, bw / 2, p);
            }
        }
        p.setAlpha(255);
        if (live && isShown()) { phase += 0.09f; postInvalidateDelayed(40); }
    }
}
