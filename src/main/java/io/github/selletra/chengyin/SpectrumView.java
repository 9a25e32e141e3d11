/*
 * Draws a row of paired dots whose vertical offset follows a travelling sine wave, tapered toward
 * both edges. The phase advances every 50 ms while the view is on and shown. When off, the dots
 * lie flat and grey and the animation stops.
 */
package io.github.selletra.chengyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class SpectrumView extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean on = true;
    float phase;
    static final int ON = Color.rgb(52, 120, 246), OFF = Color.rgb(190, 190, 196);

    public SpectrumView(Context c) { super(c); }
    public void setOn(boolean o) { if (on != o) { on = o; invalidate(); } }

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float den = getResources().getDisplayMetrics().density;
        float dot = 1.25f * den, step = 3.6f * den;
        int n = (int) (w / step);
        // For example, at density 2 and width 360 the step is 7.2 and n is 50, so x0 = (360 −
        // 352.8) / 2 = 3.6, which centres the row.
        float x0 = (w - (n - 1) * step) / 2, cy = h / 2f;
        p.setColor(on ? ON : OFF);
        for (int i = 0; i < n; i++) {
            float t = i / (float) Math.max(1, n - 1);
            float amp = on ? (float) Math.sin(phase + t * 7f) * h * 0.16f * (0.4f + 0.6f * (float) Math.sin(t * Math.PI)) : 0;
            float x = x0 + i * step, yc = cy + amp;
            cv.drawCircle(x, yc - dot * 1.4f, dot, p);
            cv.drawCircle(x, yc + dot * 1.4f, dot, p);
        }
        if (on && isShown()) { phase += 0.08f; postInvalidateDelayed(50); }
    }
}
