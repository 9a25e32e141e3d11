/*
 * Custom-drawn Android views: a pill toggle and a slider, both painting straight onto a Canvas and
 * sharing the palette constants and the mix color blend. Pill flips its state on click and
 * animates a 0..1 position that drives both the track color and the knob x, then reports through
 * OnToggle. Slider maps the touch x onto a track inset by the knob radius to get an integer in
 * 0..max, redraws, and reports through OnValue with a flag that marks the finger lift. From touch
 * down until up or cancel, Slider stops the parent from intercepting, so it can live inside a
 * scrolling container.
 */
package io.github.selletra.chengyin;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自绘原生控件 —— 不引入任何 UI 库 / WebView。
 * <p>
 * Pill：灰/蓝胶囊滑动开关，动画过渡；Slider：带填充轨道 + 拇指的滑块，触控时
 * 禁止父布局拦截，从而和外层滚动共存。
 */
final class Widgets {

    /** 科技蓝 */
    static final int BLUE = Color.rgb(47, 123, 255);
    static final int GREEN = Color.rgb(52, 199, 89);
    static final int TRACK_OFF = Color.rgb(229, 229, 234);

    private Widgets() {}

    /**
     * Blends each channel linearly and truncates the result; alpha is dropped because Color.rgb is
     * opaque. For example, at t=0.5 from TRACK_OFF red 229 toward red 52, the red channel is
     * 229-88.5, which becomes 140.
     */
    static int mix(int c1, int c2, float t) {
        int r = (int) (Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t);
        int g = (int) (Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t);
        int b = (int) (Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t);
        return Color.rgb(r, g, b);
    }

    interface OnToggle {
        void on(boolean on);
    }

    /** 药丸开关：灰(关) ↔ 蓝(开)。 */
    static final class Pill extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        boolean checked;
        /**
         * Both onDraw's color and its knob position read only this field, never checked, so
         * mid-animation frames show the in-between state.
         */
        float pos;                // 0=灰(关) ↔ 1=蓝(开)
        ValueAnimator anim;
        OnToggle cb;

        Pill(Context c) {
            super(c);
            setClickable(true);
            setOnClickListener(v -> {
                // The state is flipped before the callback, so the listener receives the new
                // value.
                setChecked(!checked, true);
                if (cb != null) {
                    cb.on(checked);
                }
            });
        }

        float dp(float d) {
            return d * getResources().getDisplayMetrics().density;
        }

        void setChecked(boolean value, boolean animate) {
            // When the value is unchanged and no animator exists, the view only snaps to the end
            // position and redraws, with no animation.
            if (value == checked && anim == null) {
                pos = value ? 1f : 0f;
                invalidate();
                return;
            }
            checked = value;
            if (anim != null) {
                // Cancelling first keeps two update listeners from fighting over pos; the new
                // animator starts from the current pos, so a reversal mid-slide continues
                // smoothly.
                anim.cancel();
            }
            if (!animate) {
                pos = value ? 1f : 0f;
                anim = null;
                invalidate();
                return;
            }
            anim = ValueAnimator.ofFloat(pos, value ? 1f : 0f);
            anim.setDuration(180);
            anim.addUpdateListener(a -> {
                pos = (float) a.getAnimatedValue();
                invalidate();
            });
            anim.start();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Always 54 by 32 dp, whatever the parent offers.
            setMeasuredDimension((int) dp(54), (int) dp(32));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // At density 1, h=32 gives r=16 and knobR=13, so the knob centre runs from 16 to 38
            // and pos 0.5 puts it at 27.
            float r = h / 2f;
            rect.set(0, 0, w, h);
            paint.setColor(mix(TRACK_OFF, Color.rgb(52, 120, 246), pos));
            canvas.drawRoundRect(rect, r, r, paint);

            float pad = dp(3);
            float knobR = r - pad;
            float minX = pad + knobR;
            float maxX = w - pad - knobR;
            float kx = minX + (maxX - minX) * pos;

            // The translucent circle drawn 1dp lower, under the white knob, acts as a drop shadow.
            paint.setColor(0x33000000);   // 底部阴影
            canvas.drawCircle(kx, r + dp(1), knobR, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(kx, r, knobR, paint);
        }
    }

    interface OnValue {
        void on(int value, boolean finished);
    }

    /**
     * 带填充轨道的滑块：填充轨道 + 拇指。触控时禁止父布局拦截事件，
     * 这样和外层滚动互不打架。
     */
    static final class Slider extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        int max = 100;
        int value = 0;
        int fill = BLUE;
        OnValue cb;

        Slider(Context c) {
            super(c);
        }

        float dp(float d) {
            return d * getResources().getDisplayMetrics().density;
        }

        void set(int v) {
            // Clamps to 0..max and redraws without calling cb, so setting the value from code
            // never echoes back to the listener.
            value = Math.max(0, Math.min(max, v));
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), (int) dp(36));
        }

        float knob() {
            return dp(13);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float kr = knob();
            float cy = getHeight() / 2f;
            // Insetting both track ends by the knob radius keeps the knob fully visible at 0 and
            // at max.
            float x0 = kr;
            float x1 = getWidth() - kr;
            float th = dp(5f) / 2f;
            // The max==0 guard keeps the knob at x0. With kr=13, width 300, value 25 and max 100,
            // px = 13 + 274*0.25 = 81.5.
            float px = x0 + (x1 - x0) * (max == 0 ? 0f : (float) value / max);
            rect.set(x0, cy - th, x1, cy + th);
            paint.setColor(TRACK_OFF);
            canvas.drawRoundRect(rect, th, th, paint);
            rect.set(x0, cy - th, px, cy + th);
            paint.setColor(fill);
            canvas.drawRoundRect(rect, th, th, paint);
            paint.setColor(0x40000000);
            canvas.drawCircle(px, cy + dp(1), kr, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(px, cy, kr, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (!isEnabled()) {
                return false;
            }
            float kr = knob();
            float x0 = kr;
            float x1 = getWidth() - kr;
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Claiming the gesture on down keeps a scrolling parent from taking over a
                // horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                // The divisor floor of 1 stops a zero or negative span when the view is narrower
                // than two knobs.
                float ratio = (e.getX() - x0) / Math.max(1f, x1 - x0);
                ratio = Math.max(0f, Math.min(1f, ratio));
                int v = Math.round(ratio * max);
                boolean finished = action == MotionEvent.ACTION_UP;
                // The callback runs only on a change, except on UP, which always reports once with
                // finished true, even if the value did not change.
                if (v != value || finished) {
                    value = v;
                    invalidate();
                    if (cb != null) {
                        cb.on(v, finished);
                    }
                }
                if (finished) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                // Cancel releases the parent without a callback, so the value stays at the last
                // move.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            return super.onTouchEvent(e);
        }
    }
}
